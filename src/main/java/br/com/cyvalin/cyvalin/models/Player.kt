/*
 * Keeps a player's content model in step with a server and with local disk. getServerContent
 * fetches the content JSON, or reads a saved copy when the request fails. When the content
 * changed, or no player is registered yet, it builds a fresh Display tree of periods, layouts,
 * frames, campaigns and medias, then publishes this object as Global.PLAYER. The sync methods
 * download the files that tree and the raw media list name, each through syncHttpFile, which skips
 * files whose size and age already match, and they delete local files no longer listed.
 * applyWeight and mergeDistributed order each frame's campaigns by weight, while play, hasContent
 * and stopFrames act only on the first period's layout.
 */
package br.com.cyvalin.cyvalin.models

import br.com.cyvalin.cyvalin.Config
import br.com.cyvalin.cyvalin.Global
import br.com.cyvalin.cyvalin.Util
import java.io.File
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject

/**
 * The sync methods read display, mediasSyncJson and contas, which only getServerContent replaces,
 * so getServerContent has to run before any sync does useful work.
 */
class Player {
    var id:Int? = null
    var name:String? = null
    var display:Display = Display()
    /**
     * Raw JSON of each media that was built into a campaign. syncMedias reads file fields from it
     * (tamanho, dt_modificacao, sub_arquivos) that the Media objects do not keep.
     */
    var mediasSyncJson:ArrayList<JSONObject> = ArrayList()
    /**
     * Set true only when a fetch returns text that differs from an earlier successful fetch;
     * offline reads set it false.
     */
    var contentModified:Boolean = false
    /**
     * Account folder mappings from the last content that had a contas key; syncContents passes
     * each one to syncFolder.
     */
    var contas:JSONArray = JSONArray()
    /**
     * Whole text of the last server response that had a player key, compared as a string to detect
     * change; empty until the first such response.
     */
    var lastContent:String = ""

    /**
     * Renders and then starts only the first period's layout, and does nothing unless hasContent
     * passes.
     */
    fun play(){
        if(hasContent()) {
            val period = display.periods[0]
            if(period.layout != null) {
                val layout = period.layout!!
                layout.render()
                layout.play()
            }
        }
    }

    /**
     * True only when the first period has a layout whose first frame's first campaign holds at
     * least one media; later periods, frames and campaigns are not looked at.
     */
    fun hasContent():Boolean {
        if(display == null || display.periods.size <= 0 || display.periods[0].layout == null || display.periods[0].layout!!.frames.size <= 0 ||
            display.periods[0].layout!!.frames[0].campaigns.size <= 0 || display.periods[0].layout!!.frames[0].campaigns[0].allMedias.size <= 0){
            return false
        }
        return true
    }

    /**
     * The response is written to data.json only when it has a player key, and that file is what a
     * failed request falls back to. The tree is rebuilt when content changed or Global.PLAYER is
     * still null, so the first call always builds it even though contentModified stays false then.
     * Any exception while building ends in the outer catch before display is swapped.
     */
    fun getServerContent(playerId:String) {
        try {
            Util().log("Obtendo conteúdo do servidor")
            var jsonContent = JSONObject()
            val jsonFile = Config.GN_PATH + "data.json"
            try {
                val content = Util().request(Config.SERVER + "api/get-player-content/?id_player=" + playerId)
                jsonContent = JSONObject(content)

                if(jsonContent.has("player")) {
                    Util().writeFile(jsonFile, content)

                    // On the first response with a player key lastContent is empty, so
                    // contentModified is left unchanged and only lastContent is filled; later
                    // differing text sets it true.
                    if (content != lastContent) {

                        if (lastContent != "")
                            contentModified = true

                        lastContent = content
                    } else {
                        contentModified = false
                    }
                }
            }catch (ex:Exception) {
                ex.printStackTrace()
                // Sem acesso ao servidor, usa o conteudo salvo localmente. It was parsed when it was
                // saved, so it is no change.
                contentModified = false
                // If reading or parsing the saved file fails, the exception reaches the outer
                // catch and the current content stays in place.
                val content = Util().readFile(File(jsonFile))
                jsonContent = JSONObject(content)
            }

            // Verifica se não teve erro
            if (jsonContent.has("erro"))
                // A server error message is only shown; no parsing is done for that response.
                Util().toast(jsonContent.getString("erro"))
            else if (contentModified || Global.PLAYER == null) {

                // The display and the medias to sync are built aside. They replace this Player's own
                // only once the whole content has parsed, so a failed parse leaves the old ones.
                val display = Display()
                val mediasSyncJson = ArrayList<JSONObject>()
                val jsonPlayer = jsonContent.getJSONObject("player")
                val jsonCampaigns = jsonContent.getJSONArray("campanhas")
                // Campaigns by id, so the display's campaign relations further down can find them;
                // a repeated id keeps the last campaign in the map.
                val campaignsMap = HashMap<Int, Campaign>()

                for (i in 0 until jsonCampaigns.length()) {
                    val jsonCampaign = jsonCampaigns.getJSONObject(i)
                    val campaign = Campaign()
                    campaign.id = jsonCampaign.getInt("id")
                    campaign.name = jsonCampaign.getString("nome")
                    campaign.exibitionType = jsonCampaign.getInt("exibicoes_tipo")
                    campaign.exibitions = jsonCampaign.getInt("exibicoes_numero")
                    campaignsMap.put(campaign.id!!, campaign)

                    val jsonMedias = jsonCampaign.getJSONArray("midias")
                    for (j in 0 until jsonMedias.length()) {
                        val jsonMedia = jsonMedias.getJSONObject(j)
                        // A media is built only when its campaign has an agendamentos list;
                        // otherwise that campaign keeps no medias and is later left out of every
                        // frame.
                        if (jsonCampaign.has("agendamentos")) {

                            val media = Media()
                            media.id = jsonMedia.getInt("id")
                            media.name = jsonMedia.getString("nome")
                            media.source = jsonMedia.getString("arquivo")
                            media.duration = jsonMedia.getInt("duracao")
                            media.idCampaing = campaign.id

                            campaign.allMedias.add(media)
                            mediasSyncJson.add(jsonMedia)

                            media.schedules = JSONArray()
                            val campSchedules = jsonCampaign.getJSONArray("agendamentos")
                            val mediaSchedulesIds = jsonMedia.getJSONArray("agendamentos")

                            // Copies each campaign schedule whose id the media lists, in the
                            // media's order; an id listed twice, or matched by two campaign
                            // schedules, is copied once per match.
                            for (key_midia in 0 until mediaSchedulesIds.length()) {
                                val scheduleId = mediaSchedulesIds.getInt(key_midia)
                                for (key_camp in 0 until campSchedules.length()) {
                                    val campSchedule = campSchedules.getJSONObject(key_camp)
                                    if (campSchedule.getInt("id") == scheduleId) {
                                        media.schedules!!.put(campSchedule)
                                    }
                                }
                            }
                        }
                    }
                }
                id = jsonPlayer.getInt("id")
                name = jsonPlayer.getString("nome")
                val jsonDisplay = jsonPlayer.getJSONObject("display")
                display.id = jsonDisplay.getInt("id")
                display.name = jsonDisplay.getString("nome")

                // Relations from campaign id to frame ids for this display, read once and scanned
                // again for every frame.
                val jsonCampanhaRels = jsonDisplay.getJSONArray("campanhas")

                // Adicionando os periodos
                val jsonPeriods = jsonDisplay.getJSONArray("periodos")

                for (i in 0 until jsonPeriods.length()) {
                    val jsonPeriod = jsonPeriods.getJSONObject(i)
                    val period = Period()
                    period.id = jsonPeriod.getInt("id")
                    period.name = jsonPeriod.getString("nome")
                    display.periods.add(period)

                    // Adicionando o layout ao periodo
                    val jsonLayout = jsonPeriod.getJSONObject("layout")
                    val layout = Layout()
                    layout.id = jsonLayout.getInt("id")
                    layout.name = jsonLayout.getString("nome")
                    period.layout = layout

                    // Adicionando a resolução ao layout
                    val jsonResolution = jsonLayout.getJSONObject("resolucao")
                    val resolution = Resolution()
                    resolution.id = jsonResolution.getInt("id")
                    resolution.name = jsonResolution.getString("nome")
                    resolution.width = jsonResolution.getInt("width")
                    resolution.height = jsonResolution.getInt("height")
                    layout.resolution = resolution

                    // Adicionando os frames ao layout
                    val jsonFrames = jsonLayout.getJSONArray("frames")
                    for (j in 0 until jsonFrames.length()) {
                        val jsonFrame = jsonFrames.getJSONObject(j)
                        val frame = Frame()
                        frame.id = jsonFrame.getInt("id")
                        frame.name = jsonFrame.getString("nome")
                        frame.width = jsonFrame.getInt("width")
                        frame.height = jsonFrame.getInt("height")
                        frame.position = jsonFrame.getInt("posicao")
                        val left = jsonFrame.getInt("left")
                        val top = jsonFrame.getInt("top")
                        // Frame sizes and offsets are scaled from layout units to the screen,
                        // multiplying before dividing: with a layout width of 1280 and a screen
                        // width of 1920, a frame 640 wide becomes 1920 * 640 / 1280 = 960.
                        frame.widthReal = Global.SCREEN_WIDTH * frame.width / resolution.width
                        frame.heightReal = Global.SCREEN_HEIGHT * frame.height / resolution.height
                        frame.leftReal = Global.SCREEN_WIDTH * left / resolution.width
                        frame.topReal = Global.SCREEN_HEIGHT * top / resolution.height
                        layout.frames.add(frame)

                        // Adicionando a campanha ao frame
                        for (key in 0 until jsonCampanhaRels.length()) {
                            val jsonCampanhaRel = jsonCampanhaRels.getJSONObject(key)
                            if (jsonCampanhaRel.has("frames")) {
                                if (campaignsMap.containsKey(jsonCampanhaRel.getInt("id"))) {
                                    val jsonFrameRels = jsonCampanhaRel.getJSONArray("frames")
                                    for (key_frame in 0 until jsonFrameRels.length()) {
                                        val id_frame = jsonFrameRels.getInt(key_frame)
                                        if (id_frame == frame.id) {
                                            val campaign = campaignsMap[jsonCampanhaRel.getInt("id")]!!
                                            if (campaign.allMedias.size > 0)
                                                frame.campaigns.add(campaign)
                                        }
                                    }
                                }
                            }
                        }

                        // Aplica a exibicao de campanhas pelo peso
                        frame.campaigns = applyWeight(frame.campaigns)

                        // This assignment shares the same list object rather than copying it, so a
                        // change made through either name shows through both.
                        frame.campaignsTmp = frame.campaigns
                    }

                    // Adicionando os horarios ao periodo
                    val jsonSchedules = jsonPeriod.getJSONArray("horarios")
                    // Schedule start, end and days are kept as the strings the server sent.
                    for (j in 0 until jsonSchedules.length()) {
                        val jsonSchedule = jsonSchedules.getJSONObject(j)
                        val schedule = Schedule()
                        schedule.id = jsonSchedule.getInt("id")
                        schedule.start = jsonSchedule.getString("inicio")
                        schedule.end = jsonSchedule.getString("fim")
                        schedule.days = jsonSchedule.getString("dias")
                        period.schedules.add(schedule)
                    }
                }

                // Atualiza o player para acessar em outras classes
                this.display = display
                this.mediasSyncJson = mediasSyncJson
                // Other classes read the player through Global.PLAYER; from here on that is this
                // object.
                Global.PLAYER = this

                // contas keeps its previous value when the content has no contas key.
                if (jsonContent.has("contas")) {
                    contas = jsonContent.getJSONArray("contas")
                }

                // On the first build contentModified is false, so CONTENT_REFRESH is set false
                // even though a new tree was just built.
                Global.CONTENT_REFRESH = contentModified

            }
        } catch (ex:Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Campaigns of type 1 are repeated exibitions times, and a count of zero or less drops such a
     * campaign. Other campaigns are kept once, in order. Example: A of type 1 with 3 exibitions
     * and B of another type give campMore [A, A, A] and campDefault [B], which mergeDistributed
     * turns into A, A, A, B. Any exception returns the input list unchanged.
     */
    fun applyWeight(campaigns:ArrayList<Campaign>): ArrayList<Campaign> {

        // Inicializa a variavel de retorno com o conteudo original
        var camps:ArrayList<Campaign> = campaigns

        try {
            var campDefault: ArrayList<Campaign> = ArrayList<Campaign>()
            var campMore:ArrayList<Campaign> = ArrayList<Campaign>()

            for (campaign in campaigns) {

                // Verifica se é do tipo Weight
                if(campaign.exibitionType == 1) {
                    var i = 1
                    while (i <= campaign.exibitions) {

                        // Insere a campanha no array (x vezes)
                        campMore.add(campaign)
                        i++
                    }
                } else { // Adiciona a campanha como default (sem peso)
                    campDefault.add(campaign)
                }
            }

            // When no campaign has a weight, the list given in is returned as it stands. If every
            // campaign has a weight, there is nothing to interleave, and the repeated list is used.
            if(campMore.size > 0)
                // With both lists non-empty the two are interleaved; campDefault goes in as list1
                // and campMore as list2.
                camps = if (campDefault.size > 0) mergeDistributed(campDefault, campMore) else campMore

        }catch (ex:Exception) {
            ex.printStackTrace()
        }

        return camps
    }

    /**
     * Spreads the smaller list evenly through the larger one, inserting one smaller item after
     * every intervalo larger items. The smaller list must not be empty, since its size is a
     * divisor; applyWeight only calls this with both lists non-empty. With equal sizes, list2 is
     * taken as the larger. Example: larger A1 to A5 and smaller B1, B2 give an interval of 5 / 2 =
     * 2 and the result A1 A2 B1 A3 A4 B2 A5.
     */
    fun mergeDistributed(list1: ArrayList<Campaign> , list2: ArrayList<Campaign>): ArrayList<Campaign> {

        var listaMaior: ArrayList<Campaign>
        var listaMenor: ArrayList<Campaign>

        if (list1.size > list2.size) {
            listaMaior = list1
            listaMenor = list2
        } else {
            listaMaior = list2
            listaMenor = list1
        }

        var merge = ArrayList<Campaign>()
        var intervalo = listaMaior.size / listaMenor.size
        val intervaloPadrao = intervalo

        // The quotient here equals intervaloPadrao, so sobra starts at 0 and stays 0, and every
        // interval below is intervaloPadrao.
        var sobra:Int = (listaMaior.size / listaMenor.size) - intervaloPadrao
        var count = 0
        var j = 0
        for (item in listaMaior) {

            count++

            // adiciona o item da lista maior
            merge.add(item)
            if (count >= intervalo) {

                // Recalcula o intervalo e a sobra
                intervalo = intervaloPadrao + sobra
                sobra = intervaloPadrao + sobra - intervalo
                count = 0

                // Adiciona o item da lista menor na lista de merge
                if (listaMenor.size > j) {
                    merge.add(listaMenor.get(j))
                }
                j++
            }
        }

        return merge

    }

    /**
     * First gathers a flat list of files (source, size, date) from single-file medias and from the
     * sub-files of folder medias. Each file is then synced under MEDIA_PATH. Finally, top-level
     * entries under MEDIA_PATH that were not recorded in mediaExists are deleted. A failure on one
     * media or one file is printed and the loop moves on.
     */
    fun syncMedias() {
        try {
            val mediaExists: ArrayList<String> = ArrayList<String>()
            var arquivos: ArrayList<JSONObject> = ArrayList<JSONObject>()
            for (mediaJson in mediasSyncJson) {
                try {
                    if (mediaJson.has("tamanho")) {
                        val arquivo: JSONObject = JSONObject()
                        // Removing the upload prefix leaves a leading slash, as in
                        // "./upload/midia/x/a.mp4" becoming "/x/a.mp4"; the loop below drops that
                        // slash to get MEDIA_PATH + "x/a.mp4" and the CDN URL
                        // upload/midia/x/a.mp4.
                        arquivo.put("source", mediaJson.getString("arquivo").replace("./upload/midia", ""))
                        arquivo.put("size", mediaJson.getString("tamanho"))
                        arquivo.put("date", mediaJson.getString("dt_modificacao"))
                        arquivos.add(arquivo)
                    } else if (mediaJson.has("sub_arquivos")) {
                        // For a folder media such as "./upload/midia/x/f/" this yields MEDIA_PATH
                        // + "x/f", with the last character removed, which is the same string the
                        // cleanup builds for entry f in folder x, so the folder is kept.
                        var localFolder:String = Config.MEDIA_PATH + mediaJson.getString("arquivo").replace("./upload/midia/", "")
                        localFolder = localFolder.substring(0, localFolder.length -1)
                        mediaExists.add(localFolder)
                        val subarquivos = mediaJson.getJSONArray("sub_arquivos")
                        for (i in 0 until subarquivos.length()) {
                            val sub = subarquivos.getJSONObject(i)
                            val arquivo: JSONObject = JSONObject()
                            arquivo.put("source", sub.getString("src").substring(1))
                            arquivo.put("size", sub.getString("tamanho"))
                            arquivo.put("date", sub.getString("dt_modificacao"))
                            arquivos.add(arquivo)
                        }
                    }
                } catch (ex:Exception) {
                    ex.printStackTrace()
                }
            }

            for (arquivo in arquivos) {
                try {
                    val localMedia = Config.MEDIA_PATH + arquivo.getString("source").substring(1)
                    // Files whose resolved path falls outside MEDIA_PATH are neither downloaded
                    // nor recorded as existing.
                    if (!isInside(Config.MEDIA_PATH, localMedia)) {
                        continue
                    }
                    val remoteFileSource = Config.SERVER_CDN + "upload/midia/" + arquivo.getString("source").substring(1)
                    mediaExists.add(localMedia)

                    val remoteFileSize = arquivo.getLong("size")
                    // getLong also parses the numeric strings put into arquivo above; a
                    // non-numeric value throws and skips only this file.
                    val remoteFileDate = arquivo.getLong("date")
                    try {
                        syncHttpFile(remoteFileSource, remoteFileSize, remoteFileDate, localMedia)
                    } catch (ex : Exception) {
                        ex.printStackTrace()
                    }
                } catch (ex:Exception) {
                    ex.printStackTrace()
                }
            }

            // Remove as mídias locais que não estão mais no conteúdo
            if(mediasSyncJson.size > 0) {
                val localMediaFolders = File(Config.MEDIA_PATH).list()
                for(folder in localMediaFolders) {
                    if(folder != "lib") {
                        val pathMediaMonth = Config.MEDIA_PATH + folder
                        val mediaMonth = File(pathMediaMonth)
                        if(mediaMonth.isDirectory) {
                            val localMedias = mediaMonth.list()
                            for (mediaName in localMedias) {
                                val pathMedia = pathMediaMonth + "/" + mediaName
                                if (!mediaExists.contains(pathMedia)) {
                                    Util().log("Removendo mídia: " + pathMedia)
                                    if(File(pathMedia).isFile) {
                                        File(pathMedia).delete()
                                    } else if(File(pathMedia).isDirectory){
                                        File(pathMedia).deleteRecursively()
                                    }
                                }
                            }
                            // A folder that the deletions above emptied is removed as well.
                            if(mediaMonth.list().size == 0) {
                                mediaMonth.delete()
                            }
                        }
                    }
                }
            }
        }catch (ex:Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Medias whose source ends in a slash are treated as HTML templates. Their videos are fetched
     * per media and downloaded under CONTENT_PATH, and each media is marked htmlAsVideo with its
     * local video paths. Unlisted videos under html2movie are then deleted, and finally every
     * account in contas is synced with syncFolder.
     */
    fun syncContents() {
        try {
            // Sincronização do FrameHTML
            val medias = display.listMedias()
            val contentExists = ArrayList<String>()
            var regs = JSONArray()

            for (media in medias) {
                if (media.source!!.substring(media.source!!.length - 1) == "/") {
                    // This request sits outside the inner try, so a failed request ends the whole
                    // method through the outer catch, and the later cleanup and account sync do
                    // not run.
                    val content = Util().request(Config.SERVER + "template/carregar-videos/id/" + media.id)
                    try {
                        regs = JSONArray(content)
                        for (key in 0 until regs.length()) {
                            val reg = regs.getJSONObject(key);
                            // Verifica se tem vídeo para baixar
                            if (reg.has("video")) {
                                val videoInfo = reg.getJSONObject("video")
                                val remoteFile = videoInfo.getString("arquivo")
                                // The local path mirrors the remote one below CONTENT_PATH once
                                // the "/upload/templates/" part is removed; the server URL drops
                                // only the leading slash.
                                val localFile = Config.CONTENT_PATH + remoteFile.replace("/upload/templates/", "")
                                if (!isInside(Config.CONTENT_PATH, localFile)) {
                                    continue
                                }
                                val remoteFileUrl = Config.SERVER + remoteFile.substring(1)

                                val remoteFileSize = videoInfo.getLong("tamanho")
                                val remoteFileDate = videoInfo.getLong("dt_modificacao")
                                syncHttpFile(remoteFileUrl, remoteFileSize, remoteFileDate, localFile)
                                // A path is recorded only after syncHttpFile returns; if it
                                // throws, the inner catch skips the rest of this media's entries.
                                contentExists.add(localFile)
                                media.htmlAsVideo = true
                                media.videoCollection.add(localFile)
                            }
                        }

                    } catch (ex:Exception) {
                        ex.printStackTrace()
                    }
                }
            }

            // regs holds the array from the last folder media that was parsed, so the cleanup runs
            // only when that last response had entries.
            if(regs.length() > 0) {
                var contentBasePath = Config.CONTENT_PATH + "html2movie/"
                if(File(contentBasePath).isDirectory) {
                    var contentBase = File(contentBasePath).list()
                    for (folder in contentBase) {
                        var businessFolderPath = contentBasePath+folder+"/"
                        var businessFolder = File(businessFolderPath)
                        if(businessFolder.isDirectory) {
                            var templatesFolders = businessFolder.list()
                            for (templateName in templatesFolders) {
                                var templateFolderPath = businessFolderPath + templateName + "/"
                                var templateFolder = File(templateFolderPath)
                                if (templateFolder.isDirectory) {
                                    var videos = templateFolder.list()
                                    for (videoName in videos) {
                                        var videoSrc = templateFolderPath + videoName
                                        var videoFile = File(videoSrc)
                                        // Matching is by exact string against contentExists, so
                                        // only videos whose recorded path has the same
                                        // html2movie/folder/template/name shape are kept.
                                        if(videoFile.exists() && !contentExists.contains(videoSrc)) {
                                            videoFile.delete()
                                        }
                                    }
                                    if(templateFolder.list().size == 0) {
                                        templateFolder.delete()
                                    }
                                }
                            }
                            if(businessFolder.list().size == 0) {
                                businessFolder.delete()
                            }
                        }
                    }
                }
            }

            // Sincronização das contas
            for (i in 0 until contas.length()) {
                val jsonConta = contas.getJSONObject(i)
                var destino = jsonConta.getString("destino")
                var origem = ("templates/" + jsonConta.getString("origem")).replace("//", "/")
                var destino1:String = destino.replace("C:\\3MIDIA\\", "content/")
                var destinoLocal:String = destino1.replace("\\", "/")

                syncFolder(origem, destinoLocal)
            }


        } catch (ex:Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Syncs the fixed HTML library folder from upload/midia/lib on the CDN into media/lib under
     * GN_PATH.
     */
    fun syncLibsHtml() {
        try {
            val libSource = "midia/lib"
            val libDest = "media/lib"
            syncFolder(libSource, libDest)
        } catch (ex:Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Reads the folder's indices.txt from the CDN and syncs each listed file below GN_PATH +
     * localFolder. Example: with origem "midia/lib" and localFolder "media/lib", the index path
     * "/upload/midia/lib/js/a.js" is fetched from CDN upload/midia/lib/js/a.js and saved as
     * GN_PATH + "media/lib/js/a.js".
     */
    fun syncFolder(origem:String, localFolder:String) {
        try {

            // Baixa o arquivo de Indice
            val indices = Config.SERVER_CDN + "upload/" + origem + "/indices.txt"
            val indicesLocal = indices.replace("//", "/")
            val info = Util().request(indices)

            // Cada linha do indice: caminho|*|tamanho|*|data
            val infoLines = info.lines()

            for (line in infoLines) {
                val params = line.split("|*|")
                // Lines that do not split into exactly three fields, such as an empty last line,
                // are skipped. A size or date that is not a number throws into the outer catch and
                // stops the remaining lines.
                if (params.count() == 3) {
                    val source = params[0]
                    val size = params[1].toLong()
                    val date = params[2].toLong()
                    val remoteFileUrl = Config.SERVER_CDN + source.substring(1)
                    val localFile = Config.GN_PATH + localFolder + source.replace("/upload/" + origem, "")
                    // The file must resolve inside both GN_PATH and the target folder, or it is
                    // skipped.
                    if (!isInside(Config.GN_PATH, localFile) || !isInside(Config.GN_PATH + localFolder, localFile)) {
                        continue
                    }
                    syncHttpFile(remoteFileUrl, size, date, localFile)
                }
            }
        } catch (ex:Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved before the check.
     * The separator added to the prefix keeps a sibling such as "/a/media2" from counting as
     * inside "/a/media". Resolving a path can throw an IOException, which callers catch.
     */
    private fun isInside(base: String, path: String): Boolean {
        val baseDir = File(base).canonicalPath
        val target = File(path).canonicalPath
        val prefix = if (baseDir.endsWith(File.separator)) baseDir else baseDir + File.separator
        return target == baseDir || target.startsWith(prefix)
    }

    /**
     * A download happens unless the local file exists, has the same size and was modified no
     * earlier than the remote time, which is given in seconds. Example: equal sizes, a remote time
     * of 100 and a local time of 150 leave the file as it is; any difference in size downloads it
     * again. Exceptions are passed on to the caller.
     */
    fun syncHttpFile(remoteFileUrl:String, remoteFileSize: Long, remoteFileModified: Long, localFile:String) {


        var fileModified = true
        val file = File(localFile)
        if (file.exists()) {
            val localFileSize = file.length()
            if (localFileSize == remoteFileSize) {
                // File.lastModified is in milliseconds, so it is divided by 1000 to match the
                // remote seconds.
                val localFileModified = file.lastModified() / 1000
                if (remoteFileModified <= localFileModified) {
                    fileModified = false
                }
            }
        }

        if (fileModified) {
            // Verifica o arquivo e apaga
            if (file.exists()) {
                file.delete()
            }
            // download do arquivo
            val localPath = localFile.substring(0, localFile.lastIndexOf("/") + 1)
            Util().download(remoteFileUrl, localPath)
        }
    }

    /**
     * Returns true when the media lists no schedules, or when none of its ids matches a schedule
     * in jsonAgendamentos. When some ids match, it returns true on the first matching schedule
     * that covers the current time and weekday, and false when none of them does. Any exception
     * counts the media as valid.
     */
    fun isValidMedia(jsonMedia: JSONObject, jsonAgendamentos:JSONArray):Boolean {
        var response:Boolean
        try {
            response = true
            var dtCurrent = Util().getCurrentTime()
            // Calendar counts Sunday as 1, so this gives 0 for Sunday through 6 for Saturday, the
            // form expected in the dias list.
            var dayWeek:Int = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
            var dayWeekStr:String = dayWeek.toString()
            if(jsonMedia.has("agendamentos")){
                var jsonAgendamentosIds = jsonMedia.getJSONArray("agendamentos")
                for(i in 0 until jsonAgendamentosIds.length()){
                    var agendamentoId = jsonAgendamentosIds.getString(i)
                    for(j in 0 until jsonAgendamentos.length()){
                        var agendamento = jsonAgendamentos.getJSONObject(j)

                        // Se o ID do agendamento for igual ao agendamento da mídia. The media is
                        // valid when one of its schedules holds now, and not when none does.
                        if(agendamento.getString("id") == agendamentoId){
                            var valid = true
                            // Dashes, colons and spaces are removed and the result is compared as
                            // text with the current time, which orders correctly only when both
                            // strings have the same digit layout.
                            var dtEntradaNum:String = agendamento.getString("entrada").replace("-","").replace(":","").replace(" ", "")
                            var dtSaidaNum:String = agendamento.getString("saida").replace("-","").replace(":","").replace(" ", "")
                            if(dtEntradaNum.compareTo(dtCurrent) > 0)
                                valid = false

                            if(dtSaidaNum.compareTo(dtCurrent) < 0)
                                valid = false

                            // Verifica o dia da semana.
                            var dias = agendamento.getString("dias")
                            var arrDias:List<String> = dias.split(",")
                            // Days must match exactly after splitting on commas, so an entry with
                            // a space, such as " 2", does not match.
                            var indexDias = arrDias.indexOf(dayWeekStr)
                            if(indexDias < 0) {
                                valid = false
                            }
                            if(valid)
                                return true
                            response = false
                        }
                    }
                }
            }
        } catch (ex:Exception) {
            ex.printStackTrace()
            response = true
        }
        return response
    }

    /**
     * Stops the frames of the first period's layout only; a period with a null layout throws here,
     * and this method does not catch it.
     */
    fun stopFrames() {
        if (display.periods.size > 0) {
            val layout = display.periods[0].layout!!
            layout.stopFrames()
        }
    }
}
