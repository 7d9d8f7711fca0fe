/*
 * Shows a local HTML page in a WebView that fills its parent. The page is chosen and loaded only
 * by load, while play and show are empty, so the page runs as soon as it loads.
 */
package br.com.cyvalin.cyvalin.medias

import android.view.ViewGroup
import android.webkit.WebView
import android.widget.LinearLayout
import br.com.cyvalin.cyvalin.MainActivity

class HtmlMedia constructor(activity: MainActivity): GenericMedia(activity) {

    init {
        view = WebView(activity).apply {
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
            settings.javaScriptEnabled = true
            settings.allowFileAccess = true
        }
    }

    override fun load(source: String) {
        // A source ending in "/" is an HTML folder, opened at its index.html.
        val file = if (source.endsWith("/")) source + "index.html" else source
        (view as WebView).loadUrl("file://" + file)
    }

    override fun play() {
    }

    override fun show() {
    }
}
