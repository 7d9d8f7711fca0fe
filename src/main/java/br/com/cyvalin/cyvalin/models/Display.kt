/*
 * Gathers the media of each campaign in each frame of each period's layout into one flat list, in
 * that order.
 */
package br.com.cyvalin.cyvalin.models

class Display {
    var id : Int? = null
    var name : String? = null
    var periods: ArrayList<Period> = ArrayList()

    fun listMedias() : ArrayList<Media> {
        val list : ArrayList<Media> = ArrayList()
        for (period in periods) {
            if (period.layout != null) {
                for (frame in period.layout!!.frames) {
                    // These are the lists that the frame's schedule filter last kept, so only
                    // media valid at that time are gathered.
                    for (campaign in frame.campaigns) {
                        for (media in campaign.medias) {
                            list.add(media)
                        }
                    }
                }
            }
        }

        return list
    }
}
