/*
 * Shows a still image from a file path: the constructor builds a full-size ImageView and load
 * decodes the file into it, while show and play do nothing.
 */
package br.com.cyvalin.cyvalin.medias

import android.graphics.BitmapFactory
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import br.com.cyvalin.cyvalin.MainActivity

class ImageMedia constructor(activity: MainActivity): GenericMedia(activity) {

    override fun show() {
    }

    init {
        view = ImageView(activity).apply {
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)

            // FIT_XY stretches the bitmap on both axes, so its aspect ratio is not kept.
            scaleType = ImageView.ScaleType.FIT_XY
        }
    }

    override fun load(source: String) {
        val bmp= BitmapFactory.decodeFile(source)
        (view as ImageView).setImageBitmap(bmp)
    }

    override fun play() {
    }
}
