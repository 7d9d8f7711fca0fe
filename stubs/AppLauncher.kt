/*
 * The start, and a stand-in for the Android host: Robolectric creates MainActivity on a landscape
 * TV-sized screen (robolectric.properties) against the stand-in signage server, and AndroidHost
 * does what the device would: it grants the manifest's install-time permissions, answers the
 * runtime permission request as a user who allows, binds AudioService for real, runs the main
 * looper in real time and drives the activity's lifecycle when it finishes. With -Dlaunch.device=DIR
 * the device keeps its storage between starts: the app's files/ and shared_prefs/ come from DIR and
 * go back into it when the app ends or on quit.
 *
 * Commands, one a line, from -Dlaunch.commands="a;b", then stdin (or the file -Dlaunch.input,
 * followed as it grows): approve <player id>, back, tap <button text>, select <spinner position>,
 * ws <text>, offline, stop, shot <file.png>, wait <seconds>, quit.
 */
package br.com.cyvalin.stubs

import android.Manifest
import android.app.QueuedWork
import android.content.ComponentName
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import br.com.cyvalin.cyvalin.AudioService
import br.com.cyvalin.cyvalin.Config
import br.com.cyvalin.cyvalin.MainActivity
import java.io.File
import java.net.URI
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

object AndroidHost {

    fun useServer(server: SignageServer) {
        Config.SERVER = server.url
        Config.SERVER_CDN = server.url + "signage/"
    }

    fun launch(): ActivityController<MainActivity> {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.ACCESS_NETWORK_STATE)
        val service = Robolectric.setupService(AudioService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, AudioService::class.java),
            service.onBind(null))
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val request = shadowOf(controller.get()).lastRequestedPermission
        if (request != null) {
            shadowOf(app).grantPermissions(*request.requestedPermissions)
            controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        }
        idle(200)
        return controller
    }

    private val storage = listOf("files", "shared_prefs")

    /** Fills the app's data dir from the device's storage, before the app starts. */
    fun restore(device: File) {
        val data = RuntimeEnvironment.getApplication().dataDir
        for (name in storage) File(device, name).takeIf { it.isDirectory }?.copyRecursively(File(data, name), true)
    }

    /** Copies the app's data dir back into the device's storage, once preferences are written. */
    fun save(device: File) {
        QueuedWork.waitToFinish()
        val data = RuntimeEnvironment.getApplication().dataDir
        for (name in storage) {
            File(device, name).deleteRecursively()
            File(data, name).takeIf { it.isDirectory }?.copyRecursively(File(device, name), true)
        }
        println("device: storage saved in " + device.absolutePath)
    }

    /** The device loses its network: the server can't be reached and no network is connected. */
    fun offline(server: SignageServer) {
        server.stop()
        val manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        // Only the active network becomes null. Unlike Android, no connectivity broadcast or
        // network callback is sent, so the app sees the loss only when it next asks
        // ConnectivityManager.
        shadowOf(manager).setActiveNetworkInfo(null)
        println("device: offline")
    }

    /** Runs the main looper in real time for ms milliseconds. */
    fun idle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        do {
            // Simulated time jumps 50 ms at a time and then the thread sleeps, so posted work runs
            // in bursts up to 50 ms off the wall clock, while a device's main looper handles each
            // message as it falls due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        } while (System.currentTimeMillis() < end)
    }

    /** Clicks the shown button (or view) with this text, in the dialog or the activity. */
    fun tap(activity: MainActivity, text: String): Boolean {
        val roots = listOfNotNull(ShadowDialog.getLatestDialog()?.window?.decorView, activity.window.decorView)
        val view = roots.firstNotNullOfOrNull { find(it, text) } ?: return false
        return view.performClick()
    }

    private fun find(view: View, text: String): View? {
        if (view is TextView && view.text.toString() == text && view.isShown) return view
        if (view !is ViewGroup) return null
        return (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
    }

    /** Sends text to the app's WebSocket server and returns its answer. */
    fun ws(text: String): String? {
        val answers = LinkedBlockingQueue<String>()
        val client = object : WebSocketClient(URI("ws://127.0.0.1:8585")) {
            override fun onOpen(handshake: ServerHandshake) = send(text)
            override fun onMessage(message: String) { answers.add(message) }
            override fun onClose(code: Int, reason: String, remote: Boolean) {}
            override fun onError(ex: Exception) { answers.add("erro: $ex") }
        }
        client.connectBlocking(10, TimeUnit.SECONDS)
        val answer = answers.poll(10, TimeUnit.SECONDS)
        client.close()
        return answer
    }

    /** Draws the window and the dialog shown on top of it into a PNG (native graphics). */
    fun shot(activity: MainActivity, file: File) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        root.draw(canvas)
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let {
            // The dialog is always drawn centred over the window, whatever gravity or offset its
            // window would have on a device.
            canvas.translate((root.width - it.width) / 2F, (root.height - it.height) / 2F)
            it.draw(canvas)
        }
        file.absoluteFile.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("shot: ${bitmap.width}x${bitmap.height} -> ${file.absolutePath}")
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {

    @Test
    fun run() {
        val server = SignageServer(File(System.getProperty("launch.data", "stubs/data"))).start()
        AndroidHost.useServer(server)
        val commands = LinkedBlockingQueue<String>()
        System.getProperty("launch.commands", "").split(";").map { it.trim() }.filter { it != "" }.forEach { commands.add(it) }
        val input = System.getProperty("launch.input", "")
        thread(isDaemon = true) {
            val reader = if (input == "") System.`in`.bufferedReader() else File(input).bufferedReader()
            while (true) {
                val line = reader.readLine()
                if (line != null) commands.add(line.trim()) else if (input == "") break else Thread.sleep(200)
            }
        }
        val device = System.getProperty("launch.device", "").takeIf { it != "" }?.let { File(it) }
        device?.let { AndroidHost.restore(it) }
        val controller = AndroidHost.launch()
        val activity = controller.get()
        println("app: started, PIN " + activity.dialogConfig?.txtPinVal?.text + ", files in " + Config.GN_PATH)
        var toasts = 0
        while (true) {
            AndroidHost.idle(100)
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount()
                println("toast: " + ShadowToast.getTextOfLatestToast())
            }
            if (activity.isFinishing) {
                device?.let { AndroidHost.save(it) }
                controller.pause().stop().destroy()
            }
            val line = commands.poll() ?: continue
            println("> $line")
            val arg = line.substringAfter(" ", "")
            when (line.substringBefore(" ")) {
                "approve" -> server.approve(activity.dialogConfig!!.txtPinVal!!.text.toString(), arg)
                "back" -> activity.onBackPressed()
                "tap" -> if (!AndroidHost.tap(activity, arg)) println("no button \"$arg\" shown")
                "select" -> activity.dialogConfig!!.cmbOrientacao.setSelection(arg.toInt())
                "ws" -> println("ws: " + AndroidHost.ws(arg))
                "offline" -> AndroidHost.offline(server)
                "stop" -> {
                    device?.let { AndroidHost.save(it) }
                    controller.pause().stop()
                }
                "shot" -> AndroidHost.shot(activity, File(arg))
                "wait" -> AndroidHost.idle((arg.toDouble() * 1000).toLong())
                "quit" -> {
                    device?.let { AndroidHost.save(it) }
                    return
                }
                "" -> {}
                else -> println("commands: approve <player id>, back, tap <button text>, select <position>, ws <text>, offline, stop, shot <file.png>, wait <seconds>, quit")
            }
        }
    }
}
