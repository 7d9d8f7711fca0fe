/*
 * Renders the activity's decor view into an ARGB bitmap of the same size and writes it as a PNG.
 * FileOutputStream truncates, so each capture replaces the last, and use closes the stream even if
 * compress throws.
 */
package br.com.cyvalin.cyvalin

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.FileOutputStream

/**
 * Saves the window as PNG to Config.GN_PATH + "screenshot.png".
 */
class Screenshot {

    fun start(activity: MainActivity) {
        val root = activity.window.decorView
        // Bitmap.createBitmap throws IllegalArgumentException while the view is not laid out yet
        // and its width or height is still 0.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        FileOutputStream(Config.GN_PATH + "screenshot.png").use {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
    }

    fun activityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    }
}
