/*
 * Passes render, play and stop on to each of its frames, in list order.
 */
package br.com.cyvalin.cyvalin.models

import java.util.ArrayList

class Layout {
    var id : Int? = null
    var name : String? = null
    var resolution: Resolution? = null
    var frames: ArrayList<Frame> = ArrayList()

    fun render() {
        for (frame in this.frames) {
            frame.render()
        }
    }

    /**
     * render must come first, since a frame whose view is not on screen ends its loop at once.
     */
    fun play() {
        for (frame in this.frames) {
            frame.loadAndPlay()
        }
    }

    fun stopFrames() {
        for (frame in this.frames) {
            frame.stop()
        }
    }
}
