/*
 * End-to-end tests that launch MainActivity against the server's copy of the stub data and check
 * what the player does on the device. They cover registration by PIN, frame layout and timed
 * playback, media and template sync, content refresh, the config dialog, orientation, unlinking,
 * ping, view logging, the WebSocket reload, audio binding, stop handling and the memory toast.
 * Most tests start from registered(), which seeds id 7 and a known hash so request paths can be
 * matched as text. Media timers are driven with clock, and work on other threads is awaited with
 * until.
 */
package br.com.cyvalin.cyvalin

import android.Manifest
import android.app.ActivityManager
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.view.TextureView
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import android.widget.ImageView
import br.com.cyvalin.cyvalin.medias.VideoMedia
import br.com.cyvalin.stubs.AndroidHost
import java.io.File
import java.net.URL
import java.security.Permission
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast

/** One test a job of ../shared/JOBS.md, in its order. */
class JobsTest : AppTest() {
    /**
     * 32 hex digits, the same form Util.hashGenerate makes, so paths such as the ping and unlink
     * URLs can be predicted.
     */
    val hash = "0123456789abcdef0123456789abcdef"
    /**
     * The app's files folder, where the tests below find data.json, media, content and views.log.
     */
    val files: File get() = RuntimeEnvironment.getApplication().filesDir
    /**
     * Read afresh on each access, so after a refresh it returns the frames of the new layout.
     */
    val frames get() = Global.PLAYER!!.display.periods[0].layout!!.frames

    fun registered() = launch("id_player" to "7", "hash" to hash)

    /**
     * Rewrites player 7's JSON in the server's data copy, so the next getServerContent fetches the
     * edited content.
     */
    fun editContent(edit: (JSONObject) -> Unit) {
        val file = File(data, "players/7.json")
        file.writeText(JSONObject(file.readText()).also(edit).toString())
    }

    /**
     * With no preferences, the start creates and saves a hash, keeps the screen on, goes
     * fullscreen, opens the config dialog, starts the WebSocket server and asks for permissions.
     */
    @Test
    fun bootMakesHashLaysOutAndAsksPermissions() {
        val activity = launch()
        assertTrue(Global.HASH.matches(Regex("[0-9a-f]{32}")))
        assertEquals(Global.HASH, pref("hash"))
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        // Checked with until rather than at once, so it passes if the flag arrives after launch
        // returns.
        until { activity.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN != 0 }
        // SCREEN_WIDTH must equal the laid-out body, since frames are scaled from the screen
        // sizes.
        assertEquals(body().width, Global.SCREEN_WIDTH)
        assertNotNull(activity.dialogConfig)
        assertEquals(8585, activity.webSocket!!.port)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(activity.REQUEST_PERMISSION, request.requestCode)
        assertTrue(Manifest.permission.ACCESS_COARSE_LOCATION in request.requestedPermissions)
        assertTrue(activity.appStarted)
    }

    @Test
    fun pinApprovedRegistersAndPlays() {
        val dialog = launch().dialogConfig!!
        assertTrue(dialog.dialog!!.isShowing)
        // The dialog shows a six-digit PIN, the form Util.pinGenerate produces.
        val pin = dialog.txtPinVal!!.text.toString()
        assertTrue(pin.matches(Regex("\\d{6}")))
        assertEquals("Não registrado", dialog.txtPlayerVal.text.toString())
        // Waits for the dialog's connectivity check to finish before approving the PIN.
        until { dialog.txtInternetVal.text.toString() == "ONLINE" }
        // The server approves the PIN for id 7; checkAuth then calls the registration API, and on
        // success the player starts playing.
        server.approve(pin, "7")
        dialog.checkAuth()
        // Two children, one view for each frame of player 7's layout.
        until { body().childCount == 2 }
        // The registration path carries the PIN, the hash and the app version A_2.51.
        assertTrue("api/registrar-player/pin/$pin/hash/${Global.HASH}/versao/A_2.51" in server.requests)
        assertEquals("Player registrado com sucesso!", ShadowToast.getTextOfLatestToast())
        assertEquals("7", pref("id_player"))
        assertFalse(dialog.dialog!!.isShowing)
    }

    @Test
    fun playsEachMediaForItsDurationThenTheNext() {
        registered()
        // The fetched content is saved to data.json, which is what an offline start reads.
        assertTrue(File(files, "data.json").readText().contains("Recepção"))
        // Frames are scaled to the screen: the first is 853 x 720 at left 0, and the second starts
        // at 853, right where the first ends.
        assertEquals(listOf(853, 720, 0), frames[0].run { listOf(widthReal, heightReal, leftReal) })
        assertEquals(853, frames[1].leftReal)
        assertSame(frames[1].frameView, body().getChildAt(1))
        assertTrue(frames[0].frameView!!.getChildAt(0) is ImageView)
        val page = frames[1].frameView!!.getChildAt(0) as WebView
        // The source is a folder ending in "/", so HtmlMedia.load opens its index.html.
        assertEquals("file://" + Config.MEDIA_PATH + "202401/avisos/index.html", shadowOf(page).lastLoadedUrl)
        // After 11 s the first frame still shows its image; after 10 s more, 21 s in all, it has
        // moved on to a video drawn in a TextureView.
        clock(11)
        assertTrue(frames[0].frameView!!.getChildAt(0) is ImageView)
        clock(10)
        assertTrue(frames[0].frameView!!.getChildAt(0) is TextureView)
        val video = frames[0].campaigns.flatMap { it.medias }.firstNotNullOf { it.objMedia as? VideoMedia }
        // This stop throws IllegalStateException; onSurfaceTextureDestroyed must still release the
        // player, and the release leaves it in END.
        val completed = object : MediaPlayer() { override fun stop() = throw IllegalStateException("idle") }
        video.mediaPlayer = completed
        video.onSurfaceTextureDestroyed(SurfaceTexture(0))
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(completed).state)
        // Takes the first schedule of each campaign's first media. Moving its entrada into the
        // future leaves nothing valid at the next media change, so the frame is emptied; moving it
        // back brings the media back 2 s later, which shows that schedules are checked again
        // during playback.
        val entrada = frames[0].campaignsTmp.map { it.allMedias[0].schedules!!.getJSONObject(0) }
        entrada.forEach { it.put("entrada", "2099-01-01 00:00:00") }
        clock(9)
        assertEquals(0, frames[0].frameView!!.childCount)
        entrada.forEach { it.put("entrada", "2024-01-01 00:00:00") }
        clock(2)
        assertEquals(1, frames[0].frameView!!.childCount)
    }

    @Test
    fun offlineStartPlaysSavedContent() {
        // data.json is seeded from the server's answer, and then the server is stopped, so the
        // start must play from the saved file alone.
        File(files, "data.json").writeText(URL(server.url + "api/get-player-content/?id_player=7").readText())
        server.stop()
        registered()
        assertEquals(7, Global.PLAYER!!.id)
        assertEquals(2, body().childCount)
    }

    @Test
    fun syncDownloadsMediaAndRemovesWhatContentNoLongerNames() {
        // This file lies in a folder the content never names, so sync removes the whole folder.
        val old = File(files, "media/202312/old.jpg").apply { parentFile!!.mkdirs(); writeText("old") }
        registered()
        // Waits until sync has requested the template videos for id 13 before checking the media
        // files.
        until { "template/carregar-videos/id/13" in server.requests }
        for (name in listOf("202401/banner.jpg", "202401/video.mp4", "202401/avisos/index.html", "lib/avisos.css")) {
            assertTrue(name, File(Config.MEDIA_PATH + name).exists())
        }
        assertFalse(old.parentFile!!.exists())
        // Changing the remote file makes the next fetch and syncMedias download it again.
        File(data, "upload/midia/202401/banner.jpg").writeText("changed")
        Global.PLAYER!!.getServerContent("7")
        Global.PLAYER!!.syncMedias()
        assertEquals("changed", File(Config.MEDIA_PATH + "202401/banner.jpg").readText())
        // Emptying the second campaign's medias drops video.mp4 from the content, so sync deletes
        // the local copy.
        editContent { it.getJSONArray("campanhas").getJSONObject(1).put("midias", JSONArray()) }
        Global.PLAYER!!.getServerContent("7")
        Global.PLAYER!!.syncMedias()
        assertFalse(File(Config.MEDIA_PATH + "202401/video.mp4").exists())
    }

    @Test
    fun templateVideosAndAccountFoldersSync() {
        // Two rendered videos for template 13 on the server.
        val videos = File(data, "upload/templates/html2movie/loja/13").apply { mkdirs() }
        File(videos, "a.mp4").writeText("a")
        File(videos, "b.mp4").writeText("b")
        File(data, "upload/templates/contas/1").mkdirs()
        File(data, "upload/templates/contas/1/logo.txt").writeText("logo")
        // Adds an account folder mapping; the test expects the origem folder's files to land in
        // content/contas/1.
        editContent { it.put("contas", JSONArray().put(JSONObject().put("origem", "contas/1").put("destino", "C:\\3MIDIA\\contas\\1"))) }
        // A video the server does not list for template 13, so sync must delete it.
        val stale = File(files, "content/html2movie/loja/13/old.mp4").apply { parentFile!!.mkdirs(); writeText("old") }
        registered()
        until { File(files, "content/contas/1/logo.txt").exists() }
        assertTrue(File(Config.CONTENT_PATH + "html2movie/loja/13/b.mp4").exists())
        assertFalse(stale.exists())
        val template = frames[1].campaigns[0].medias[0]
        // htmlAsVideo makes the template play its folder's videos instead of the HTML page.
        assertTrue(template.htmlAsVideo)
        clock(13)
        assertTrue(frames[1].frameView!!.getChildAt(0) is TextureView)
        // videoCollectionIdx goes up by one every 13 s: 1, then 2.
        assertEquals(1, template.videoCollectionIdx)
        clock(13)
        assertEquals(2, template.videoCollectionIdx)
    }

    @Test
    fun changedContentReplacesTheLayout() {
        registered()
        val layoutFrames = { json: JSONObject -> json.getJSONObject("player").getJSONObject("display").getJSONArray("periodos")
            .getJSONObject(0).getJSONObject("layout").getJSONArray("frames") }
        val before = frames.toList()
        // Removing only a frame's name leaves the frames list equal to before, and no refresh is
        // flagged.
        editContent { layoutFrames(it).getJSONObject(1).remove("nome") }
        Global.PLAYER!!.getServerContent("7")
        assertEquals(before, frames)
        assertFalse(Global.CONTENT_REFRESH)
        // Removing a whole frame changes the layout, so CONTENT_REFRESH is set.
        editContent { layoutFrames(it).remove(1) }
        Global.PLAYER!!.getServerContent("7")
        assertTrue(Global.CONTENT_REFRESH)
        // The refresh must not block the looper: 11 simulated seconds have to pass in under 4 real
        // ones.
        val started = System.currentTimeMillis()
        clock(11)
        assertTrue(System.currentTimeMillis() - started < 4000)
        clock(5)
        until { body().childCount == 1 }
        assertEquals(1, frames.size)
        clock(13)
        // The removed frame's view stays empty even after more playback time.
        assertEquals(0, before[1].frameView!!.childCount)
        // With the server down the fetch fails, and the refresh flag stays false.
        server.stop()
        Global.PLAYER!!.getServerContent("7")
        assertFalse(Global.CONTENT_REFRESH)
    }

    @Test
    fun backOpensTheConfigDialog() {
        val activity = registered()
        // Back opens the config dialog instead of leaving the app.
        activity.onBackPressed()
        val dialog = activity.dialogConfig!!
        assertTrue(dialog.dialog!!.isShowing)
        assertEquals("Registrado (#7)", dialog.txtPlayerVal.text.toString())
        assertEquals(Color.GREEN, dialog.txtPlayerVal.currentTextColor)
        // For a registered player, btnDesreg is the first child of the right column.
        assertSame(dialog.btnDesreg, dialog.colRight.getChildAt(0))
        until { dialog.txtInternetVal.text.toString() == "ONLINE" }
        // Ocultar only hides the dialog; Sair, pressed after back reopens it, finishes the
        // activity.
        assertTrue(AndroidHost.tap(activity, "Ocultar"))
        until { !dialog.dialog!!.isShowing }
        activity.onBackPressed()
        assertTrue(AndroidHost.tap(activity, "Sair"))
        until { activity.isFinishing }
    }

    @Test
    fun orientationChoiceTurnsTheBodyOnTheNextStart() {
        val first = launch()
        // Choosing item 1 stores "1" under orientation and shows a toast, but nothing turns until
        // the next start.
        first.dialogConfig!!.cmbOrientacao.setSelection(1)
        until { pref("orientation") == "1" }
        assertEquals("Recarregue o aplicativo", ShadowToast.getTextOfLatestToast())
        // Stops the first activity's threads and WebSocket server so they are not still running
        // when the second launch starts.
        first.killAllThreads()
        first.webSocket!!.stop()
        launch()
        // Orientation 1 turns the body 90 degrees and swaps the screen sizes, so SCREEN_WIDTH
        // becomes 720, which was the height.
        assertEquals(90F, body().rotation)
        assertEquals(720, Global.SCREEN_WIDTH)
    }

    @Test
    fun unlinkMakesANewHashAndShowsThePin() {
        val activity = registered()
        activity.onBackPressed()
        val started = System.currentTimeMillis()
        // Unlinking must finish within 4 s of real time.
        assertTrue(AndroidHost.tap(activity, "Desvincular"))
        assertTrue(System.currentTimeMillis() - started < 4000)
        assertTrue("api/desvincular/hash/$hash" in server.requests)
        assertEquals("Player desvinculado", ShadowToast.getTextOfLatestToast())
        // A new hash replaces the old one and is saved, and id_player is cleared to empty.
        assertNotEquals(hash, Global.HASH)
        assertEquals(Global.HASH, pref("hash"))
        assertEquals("", pref("id_player"))
        // Once the dialog shows the player as unregistered, registration is tried again with the
        // new hash.
        clock(5)
        until { activity.dialogConfig!!.txtPlayerVal.text.toString() == "Não registrado" }
        until { server.requests.any { it.startsWith("api/registrar-player/") && it.contains(Global.HASH) } }
        assertTrue(activity.dialogConfig!!.dialog!!.isShowing)
    }

    @Test
    fun pingReportsTheDeviceUntilKilled() {
        val activity = registered()
        until { "api/ping/hash/$hash/versao/A_2.51" in server.requests }
        activity.killAllThreads()
        // The ping thread sleeps 60 s between requests, so ending within 2 s needs an interrupt;
        // setting KILL_THREAD_PING alone is not enough.
        activity.threadPing.join(2000)
        assertFalse(activity.threadPing.isAlive)
    }

    @Test
    fun viewsAreRecordedSentAndCleared() {
        registered()
        // Views logged for the first medias shown were posted to the server as id;campaign;time
        // lines (media 11 of campaign 1, then 13 of campaign 3), and the local log was deleted.
        assertTrue(server.views[0].startsWith("11;1;"))
        assertTrue(server.views[1].startsWith("13;3;"))
        val log = File(files, "views.log")
        assertFalse(log.exists())
        clock(11)
        // The next media change appends a new line in the same format.
        assertTrue(log.readText().startsWith("11;1;"))
    }

    @Test
    fun webSocketReloadRestartsThePlayer() {
        val activity = registered()
        val before = Global.PLAYER
        val sync = activity.threadSync
        // Waits for the sync thread to reach a timed wait before sending reload.
        until { sync.state == Thread.State.TIMED_WAITING }
        assertEquals("ok", AndroidHost.ws("reload"))
        // reload creates a new Global.PLAYER, the old sync thread ends, and both frames are laid
        // out again.
        until { Global.PLAYER != null && Global.PLAYER !== before }
        until { !sync.isAlive }
        assertEquals(2, body().childCount)
        // Any other text gets the unknown-command reply.
        assertTrue(AndroidHost.ws("play")!!.startsWith("Comando desconhecido"))
    }

    @Test
    fun audioServiceIsBoundAfterStart() {
        registered()
        // The service is not bound right after start; the binding arrives within 20 s through
        // AudioServiceConnection.
        assertNull(Global.AUDIO_SERVICE)
        until(20) { Global.AUDIO_SERVICE != null }
    }

    @Test
    fun stopEndsTheAppUnlessDontKill() {
        val activity = registered()
        // With DONT_KILL set, stopping the activity leaves it running.
        Global.DONT_KILL = true
        controller.pause().stop()
        assertFalse(activity.isFinishing)
        controller.restart().resume()
        Global.DONT_KILL = false
        // This security manager turns System.exit into a SecurityException, so the test sees exit
        // 0 without the JVM ending; every other permission check passes.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) = throw SecurityException("exit $status")
        })
        try {
            controller.pause().stop()
        } catch (ex: Throwable) {
            // The exception may arrive wrapped in others, so the whole cause chain is searched for
            // the exit message.
            assertTrue(generateSequence(ex) { it.cause }.any { it.message == "exit 0" })
        } finally {
            System.setSecurityManager(null)
        }
        assertTrue(activity.isFinishing)
        // A real stop finishes the activity and clears Global.PLAYER.
        assertNull(Global.PLAYER)
    }

    @Test
    fun memoryMonitorToastsTheFreeShare() {
        val activity = launch()
        // 1 GiB available out of 4 GiB in total gives the 25 in the toast.
        val info = ActivityManager.MemoryInfo().apply { availMem = 1L shl 30; totalMem = 4L shl 30 }
        shadowOf(activity.getSystemService(ActivityManager::class.java)).setMemoryInfo(info)
        activity.memoryMonitor()
        until { ShadowToast.getTextOfLatestToast() == "Memoray usage: 25%" }
        // The monitor's thread is found by a stack frame whose method name starts with
        // memoryMonitor$, and it is interrupted so it does not outlive the test.
        Thread.getAllStackTraces().keys.filter { it.stackTrace.any { e -> e.methodName.startsWith("memoryMonitor$") } }
            .forEach { it.interrupt() }
    }
}
