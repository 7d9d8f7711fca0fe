/*
 * Each incoming text message gets exactly one reply on the same connection. Open, close and start
 * events are ignored, and errors are only written to the log. setActivity must be called before
 * the first reload message, because onMessage dereferences the activity with !!.
 */
package br.com.cyvalin.cyvalin

import java.lang.Exception
import java.net.InetSocketAddress
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer

/**
 * Remote control: a text message "reload" restarts the player on the UI thread.
 */
class CustomWebSocketServer(port: Int) : WebSocketServer(InetSocketAddress(port)) {

    private var activity: MainActivity? = null

    fun setActivity(activity: MainActivity) {
        this.activity = activity
    }

    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
    }

    override fun onClose(conn: WebSocket, code: Int, reason: String, remote: Boolean) {
    }

    override fun onMessage(conn: WebSocket, message: String) {
        if (message == "reload") {
            // reloadAll works on views, so it is posted to the UI thread. The "ok" reply goes out
            // at once, before the reload has actually run.
            activity!!.runOnUiThread { activity!!.reloadAll() }
            conn.send("ok")
        } else {
            conn.send("Comando desconhecido: " + message)
        }
    }

    override fun onError(conn: WebSocket?, ex: Exception) {
        Util().log("WebSocket: " + ex.message)
    }

    override fun onStart() {
    }
}
