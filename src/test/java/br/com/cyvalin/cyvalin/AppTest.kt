/*
 * Base for the Robolectric tests. Before each test it copies the stub data into a fresh temporary
 * folder, starts the server over that copy, points AndroidHost at it and resets the shared Global
 * flags. After each test it stops the activity's threads, its WebSocket server and the server.
 * launch seeds the preferences and starts the activity. until waits in real time while idling the
 * host, whereas clock only advances the main looper's virtual time.
 */
package br.com.cyvalin.cyvalin

import android.os.Looper
import androidx.constraintlayout.widget.ConstraintLayout
import br.com.cyvalin.gnplayer.R
import br.com.cyvalin.stubs.AndroidHost
import br.com.cyvalin.stubs.SignageServer
import java.io.File
import java.nio.file.Files
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Each test gets the stand-in server over its own copy of stubs/data. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * Initialised once per test instance, and JUnit builds a new instance for every test, so no
     * test sees another test's file edits.
     */
    val data: File = Files.createTempDirectory("data").toFile()
    lateinit var server: SignageServer
    lateinit var controller: ActivityController<MainActivity>
    val activity get() = controller.get()

    @Before
    fun startServer() {
        File("stubs/data").copyRecursively(data)
        server = SignageServer(data).start()
        AndroidHost.useServer(server)
        // The Global fields outlive an activity within the same process, so they are cleared here
        // before the next activity reads them.
        Global.PLAYER = null
        Global.AUDIO_SERVICE = null
        Global.CONTENT_REFRESH = false
        Global.KILL_THREAD_PING = false
        Global.KILL_THREAD_SYNC = false
    }

    @After
    fun stopAll() {
        Global.ACTIVITY?.killAllThreads()
        Global.ACTIVITY?.webSocket?.stop()
        server.stop()
    }

    fun launch(vararg preferences: Pair<String, String>): MainActivity {
        val editor = RuntimeEnvironment.getApplication().getSharedPreferences("gnplayer", 0).edit()
        preferences.forEach { editor.putString(it.first, it.second) }
        // commit writes synchronously, so the preferences are already stored before the activity
        // starts and reads them.
        editor.commit()
        controller = AndroidHost.launch()
        return activity
    }

    fun pref(key: String) = Util().getPreference(key)

    fun body(): ConstraintLayout = Global.ACTIVITY!!.findViewById(R.id.body)

    /** Moves the main looper's clock, for the players' media timers. */
    fun clock(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** Runs the app in real time until condition holds, for at most seconds. */
    fun until(seconds: Int = 10, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!condition() && System.currentTimeMillis() < end) AndroidHost.idle(100)
        // The condition is asserted once more after the loop, so a timeout fails the test instead
        // of passing silently.
        assertTrue(condition())
    }
}
