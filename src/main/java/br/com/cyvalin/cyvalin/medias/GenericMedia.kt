package br.com.cyvalin.cyvalin.medias

import android.view.View
import br.com.cyvalin.cyvalin.MainActivity

/**
 * A media player shown inside a frame: load() prepares the view from a local file, play() starts
 * it once the view is attached.
 */
abstract class GenericMedia constructor(activity: MainActivity) {
    /**
     * Null until a subclass creates it, as HtmlMedia does in init.
     */
    var view: View? = null

    abstract fun load(source: String)

    abstract fun play()

    abstract fun show()
}
