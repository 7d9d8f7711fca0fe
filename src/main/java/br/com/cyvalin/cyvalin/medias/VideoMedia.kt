/*
 * Plays a video file on a TextureView. load stores the path and creates a fresh MediaPlayer, but
 * playback only begins once the view's surface exists: onSurfaceTextureAvailable then attaches the
 * surface, sets the data source, prepares and starts the player, and passes it to
 * mediaPlayerLoaded. When the surface is destroyed, the player is stopped and released. play and
 * show do nothing.
 */
package br.com.cyvalin.cyvalin.medias

import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.os.Build
import android.view.Surface
import android.view.TextureView
import android.widget.RelativeLayout
import br.com.cyvalin.cyvalin.MainActivity

class VideoMedia constructor(activity: MainActivity) : GenericMedia(activity),
    TextureView.SurfaceTextureListener {

    lateinit var mediaPlayer: MediaPlayer
    private lateinit var source: String

    init {
        view = TextureView(activity).apply {
            layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT)
        }
    }

    override fun load(source: String) {
        this.source = source
        (view as TextureView).surfaceTextureListener = this
        mediaPlayer = MediaPlayer()
    }

    override fun play() {
        mediaPlayer.let {
        }
    }

    override fun show() {

    }

    override fun onSurfaceTextureSizeChanged(
        surfaceTexture: SurfaceTexture, i: Int, i1: Int
    ) {
    }

    override fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture) {
    }

    /**
     * Returning true tells the TextureView the texture can be released now; the player is stopped
     * and released first so it stops drawing to it. A player that has already completed is idle,
     * and stop() throws there, but it is released all the same.
     */
    override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean {
        try {
            mediaPlayer.stop()
        } catch (ignored: Exception) {
        } finally {
            mediaPlayer.release()
        }
        return true
    }

    /**
     * Receives the player once it has been started, so callers can act on it; the default does
     * nothing.
     */
    var mediaPlayerLoaded: (MediaPlayer) -> Unit = {}

    override fun onSurfaceTextureAvailable(
        surfaceTexture: SurfaceTexture, width: Int, height: Int
    ) {
        try {
            val surface = Surface(surfaceTexture)
            mediaPlayer.setSurface(surface)
            // Below API 24 the surface is attached, but no source is set or started, so nothing
            // plays.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mediaPlayer.apply {
                    setDataSource(source)
                    prepare()
                    start()
                    setOnCompletionListener {
                        // reset puts the player back in the idle state with no data source, so
                        // playing again would need setDataSource and prepare anew.
                        mediaPlayer.reset()
                    }
                    mediaPlayerLoaded(this)
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
}
