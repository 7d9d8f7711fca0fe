/*
 * Turns one scheduled media entry into a player for the screen. load picks a video, image or HTML
 * player by the source's extension, or the next video of a list when htmlAsVideo is set. The frame
 * then adds objMedia's view and calls play.
 */
package br.com.cyvalin.cyvalin.models

import br.com.cyvalin.cyvalin.Config
import br.com.cyvalin.cyvalin.Global
import br.com.cyvalin.cyvalin.medias.GenericMedia
import br.com.cyvalin.cyvalin.medias.HtmlMedia
import br.com.cyvalin.cyvalin.medias.ImageMedia
import br.com.cyvalin.cyvalin.medias.VideoMedia

import java.util.ArrayList

import org.json.JSONArray

class Media {
    var id: Int? = null
    var name: String? = null
    var source: String? = null
    var localSource = ""
    var duration = 15
    var idCampaing: Int? = null
    var schedules: JSONArray? = null
    var objMedia: GenericMedia? = null
    var htmlAsVideo = false
    var videoCollection : ArrayList<String> = ArrayList()
    var videoCollectionIdx = 0

    fun load() {
        if (!htmlAsVideo) {
            // Takes the text after the last dot, so "./upload/midia/a.mp4" gives "mp4". A source
            // with no dot gives the whole string, and any other extension, "JPG" included, goes to
            // HTML.
            val ext = this.source!!.substring(this.source!!.lastIndexOf(".") + 1)

            this.loadLocalSource()

            if (ext == "mp4") {
                val videoMedia = VideoMedia(Global.ACTIVITY!!)
                this.objMedia = videoMedia
                videoMedia.load(this.localSource);
            }
            else if (ext == "jpg") {
                val imageMedia = ImageMedia(Global.ACTIVITY!!)
                this.objMedia = imageMedia
                imageMedia.load(this.localSource)
            }
            else {
                val htmlMedia = HtmlMedia(Global.ACTIVITY!!)
                this.objMedia = htmlMedia
                htmlMedia.load(this.localSource)
            }
        }
        else {
            if (this.videoCollection.size > 0) {
                // Each load takes the next video in turn and wraps to the first. An empty list
                // leaves objMedia as it was.
                if (this.videoCollectionIdx >= this.videoCollection.size) {
                    this.videoCollectionIdx = 0;
                }

                val videoMedia = VideoMedia(Global.ACTIVITY!!);
                this.objMedia = videoMedia
                videoMedia.load(this.videoCollection[this.videoCollectionIdx])

                this.videoCollectionIdx++;
            }
        }
    }

    fun play() {
        if (this.objMedia != null) {
            // Play is skipped when no player was made or it has no view.
            if (this.objMedia!!.view != null) {
                this.objMedia!!.play()
            }
        }
    }

    fun loadLocalSource() {
        // For example, "./upload/midia/a.mp4" becomes MEDIA_PATH followed by "a.mp4".
        this.localSource = Config.MEDIA_PATH + (this.source!!.replace("./upload/midia/", ""))
    }
}
