package br.com.cyvalin.cyvalin.models

class Campaign {
    var id : Int? = null
    var name : String? = null
    var exibitionType = 0
    var exibitions = 0
    var medias: ArrayList<Media> = ArrayList()
    var allMedias: ArrayList<Media> = ArrayList()
    var mediaIdx = 0

    fun getCurrentMedia() : Media? {
        // Resets the index to 0 when filtering has shrunk the list below mediaIdx; an empty media
        // list gives null.
        if (medias.size < mediaIdx+1)
            mediaIdx = 0;
        if (medias.size < mediaIdx+1)
            return null;
        else
            return medias[mediaIdx]
    }

    fun advanceMedia() {
        // Wraps to 0 at the end, so with 3 medias the index runs 0,1,2,0.
        var idx = mediaIdx+1;
        if (medias.size <= idx)
            idx = 0;

        mediaIdx = idx
    }
}
