/*
 * Stand-in for the signage server (Config.SERVER) and its CDN (Config.SERVER_CDN, served under
 * /signage/), which can't be had here. A small HTTP server on a loopback port that answers the
 * routes the player calls from a data folder: players/N.json is the content of player N, and the
 * files under upload/ are served, measured and listed as they are on disk.
 */
package br.com.cyvalin.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

class SignageServer(val folder: File) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val approved = ConcurrentHashMap<String, String>()
    private val players = ConcurrentHashMap<String, String>()
    private val revoked = ConcurrentHashMap.newKeySet<String>()
    val requests = CopyOnWriteArrayList<String>()
    val views = CopyOnWriteArrayList<String>()
    val url: String get() = "http://127.0.0.1:" + server.address.port + "/"

    fun start(): SignageServer {
        server.createContext("/") { exchange ->
            try {
                answer(exchange)
            } catch (ex: Exception) {
                ex.printStackTrace()
                send(exchange, 500, ex.toString().toByteArray())
            }
        }
        server.start()
        println("stub server: $url over $folder")
        return this
    }

    fun stop() = server.stop(0)

    /** The person at the server approves the PIN shown on the screen for player playerId. */
    fun approve(pin: String, playerId: String) {
        approved[pin] = playerId
    }

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/")
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        println("stub server: " + exchange.requestMethod + " " + exchange.requestURI)
        requests.add(path)
        val parts = path.split("/")
        val json = when {
            path.startsWith("api/registrar-player/") -> register(parts[3], parts[5])
            path.startsWith("api/desvincular/hash/") -> {
                players.remove(parts[3])
                revoked.add(parts[3])
                JSONObject().put("ok", true).toString()
            }
            path == "api/get-player-content/" -> content(exchange.requestURI.query.substringAfter("id_player="))
            path.startsWith("template/carregar-videos/id/") -> videos(parts[3])
            path.startsWith("api/ping/") -> "{}"
            path.startsWith("api/log-exibicoes/") -> {
                views.addAll(body.lines().filter { it.isNotEmpty() })
                println("stub server: views $body")
                "{}"
            }
            else -> null
        }
        if (json != null) return send(exchange, 200, json.toByteArray())
        val local = path.removePrefix("signage/")
        val file = File(folder, local)
        when {
            local.startsWith("upload/") && file.name == "indices.txt" -> send(exchange, 200, indices(file.parentFile, local).toByteArray())
            local.startsWith("upload/") && file.isFile -> send(exchange, 200, file.readBytes())
            else -> send(exchange, 404, "not found".toByteArray())
        }
    }

    private fun register(pin: String, hash: String): String {
        if (hash in revoked) return JSONObject().put("access", "deny").toString()
        approved.remove(pin)?.let { players[hash] = it }
        val player = players[hash] ?: return "{}"
        return JSONObject().put("access", "allow").put("id_player", player).toString()
    }

    private fun content(playerId: String): String {
        val file = File(folder, "players/$playerId.json")
        if (!file.isFile) return JSONObject().put("erro", "Player $playerId não encontrado").toString()
        val content = JSONObject(file.readText())
        val campaigns = content.getJSONArray("campanhas")
        for (i in 0 until campaigns.length()) {
            val medias = campaigns.getJSONObject(i).getJSONArray("midias")
            for (j in 0 until medias.length()) {
                val media = medias.getJSONObject(j)
                val source = File(folder, media.getString("arquivo").removePrefix("./"))
                if (source.isDirectory) {
                    val subFiles = JSONArray()
                    val midia = File(folder, "upload/midia")
                    for (sub in source.walk().filter { it.isFile }) {
                        subFiles.put(JSONObject().put("src", "./" + sub.relativeTo(midia).path)
                            .put("tamanho", sub.length()).put("dt_modificacao", sub.lastModified() / 1000))
                    }
                    media.put("sub_arquivos", subFiles)
                } else if (source.isFile) {
                    media.put("tamanho", source.length()).put("dt_modificacao", source.lastModified() / 1000)
                }
            }
        }
        return content.toString()
    }

    private fun videos(mediaId: String): String {
        val list = JSONArray()
        val base = File(folder, "upload/templates/html2movie")
        for (business in base.listFiles() ?: arrayOf()) {
            for (video in File(business, mediaId).listFiles() ?: arrayOf()) {
                if (video.name.endsWith(".mp4")) {
                    list.put(JSONObject().put("video", JSONObject()
                        .put("arquivo", "/" + video.relativeTo(folder).path)
                        .put("tamanho", video.length()).put("dt_modificacao", video.lastModified() / 1000)))
                }
            }
        }
        return list.toString()
    }

    private fun indices(dir: File, local: String): String {
        val prefix = "/" + local.substringBeforeLast("/")
        return dir.walk().filter { it.isFile && it.name != "indices.txt" }.joinToString("\n") {
            prefix + "/" + it.relativeTo(dir).path + "|*|" + it.length() + "|*|" + it.lastModified() / 1000
        }
    }

    private fun send(exchange: HttpExchange, status: Int, bytes: ByteArray) {
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
