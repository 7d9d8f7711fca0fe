/*
 * Sets up the app's single activity and the player's lifetime. onCreate sets the storage paths
 * under the app files directory, registers itself in Global and calls boot. boot requests
 * permissions, keeps the window fullscreen, loads or creates the stored hash and player id, and
 * starts a WebSocket server. After the first layout pass it records the body size, applies the
 * saved orientation and calls start once all permissions are granted. start builds a Player and
 * launches the ping, audio and sync threads; killAllThreads and reloadAll end them through
 * interrupts and Global flags, and onStop ends the process unless Global.DONT_KILL is set.
 */
package br.com.cyvalin.cyvalin

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager

import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import br.com.cyvalin.cyvalin.models.Player
import br.com.cyvalin.gnplayer.R

import kotlin.concurrent.thread

class MainActivity : AppCompatActivity() {

    var serviceConnection: AudioServiceConnection = AudioServiceConnection();
    lateinit var screenshot : Screenshot;
    /**
     * Every use of screenshot is behind this flag, so the lateinit field is never read unless it
     * was created in onCreate.
     */
    var enableScreenshot = false;
    var dialogConfig : DialogConfig? = null;
    lateinit var threadPing : Thread;
    lateinit var threadAudio : Thread;
    lateinit var threadSync : Thread;
    /**
     * Keeps start from running twice, since both the layout listener and the permission result can
     * call it; only reloadAll sets it back to false.
     */
    var appStarted = false;
    var webSocket : CustomWebSocketServer? = null;
    val REQUEST_PERMISSION = 100

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_main)
        val mainLayout = findViewById<ConstraintLayout>(R.id.body);
        ViewCompat.setOnApplyWindowInsetsListener(mainLayout) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }
        // Each path ends with "/", so subfolders are joined by plain concatenation, e.g.
        // "<files>/" gives "<files>/media/" and "<files>/content/".
        Config.GN_PATH = this.applicationContext.getFilesDir().toString() + "/";
        Config.MEDIA_PATH = Config.GN_PATH + "media/";
        Config.CONTENT_PATH = Config.GN_PATH + "content/";

        // Must come before boot, which dereferences Global.ACTIVITY with !! both directly and
        // inside its layout listener.
        Global.ACTIVITY = this;
        Global.DONT_KILL = false;
        if(enableScreenshot) {
            screenshot = Screenshot();
        }
        this.boot();
    }

    fun boot() {

        val permission = Permission();
        permission.requestAll(this);

        // This loop never ends; it reapplies the immersive flags every 15 seconds on the UI
        // thread, so bars the system shows again are hidden once more.
        thread(start = true) {
            while(true) {
                runOnUiThread {
                    fullscreen();
                }
                Thread.sleep(15000);
            }
        }

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        val body = Global.ACTIVITY!!.findViewById<ConstraintLayout>(R.id.body);
        var hash = Util().getPreference("hash")
        // An empty stored hash means none exists yet; the generated value is saved so later
        // launches reuse it.
        if(hash == "") {
            hash = Util().hashGenerate();
            Util().setPreference("hash", hash);
        }
        Global.HASH = hash!!;
        Global.PLAYER_ID = Util().getPreference("id_player");
        val activity = Global.ACTIVITY!!;
        // Width and height are zero until layout, so the size is read in the first global layout
        // callback, which removes itself so it runs only once.
        activity.findViewById<ConstraintLayout>(R.id.body).viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                body?.viewTreeObserver!!.removeOnGlobalLayoutListener(this);
                Global.SCREEN_WIDTH = body!!.width;
                Global.SCREEN_HEIGHT = body!!.height;
                var oritentation = 0;
                var oriDb = Util().getPreference("orientation");
                // With no saved orientation, 0 is used; a stored value that is not a number makes
                // parseInt throw.
                if(oriDb != null && oriDb != "") {
                    oritentation = Integer.parseInt(oriDb);
                }
                Util().changeOrientation(body!!, oritentation);
                if(dialogConfig == null) {
                    dialogConfig = DialogConfig(Global.ACTIVITY!!);
                }

                val permissionsOk = checkPermissions();
                // Missing permissions are requested and start is skipped here;
                // onRequestPermissionsResult calls start once they are all granted.
                if(!permissionsOk) {
                    ActivityCompat.requestPermissions(this@MainActivity, Config.permissions, 1);
                    return ;
                }
                start();
            }
        });
        // Runs right after the listener is registered, so the server starts before the layout pass
        // and before start.
        startWs();
    }

    public fun start() {
        if(!appStarted) {
            Global.PLAYER = null;
            appStarted = true;
            val player = Player();
            val playerId = Global.PLAYER_ID;
            val body = Global.ACTIVITY!!.findViewById<ConstraintLayout>(R.id.body);
            body.removeAllViews();
            // Without a player id only the config dialog is shown, and appStarted stays true, so
            // further start calls do nothing until reloadAll.
            if(playerId == "" || playerId == null) {
                dialogConfig?.show();
                return ;
            }
            // Ping begins first, then content is fetched and playback started before audio and
            // sync run in the background.
            threadPing = Util().ping();
            player.getServerContent(playerId);
            player.play();
            playAudio();
            // The sync thread runs syncLibsHtml once, then loops while the main thread is alive;
            // finding KILL_THREAD_SYNC set, it clears the flag and exits, which lets a later start
            // launch a new sync thread.
            threadSync = thread(start = true) {
                player.syncLibsHtml();
                // Sync media and content every 10 minutes until asked to stop
                while(Looper.getMainLooper().thread.isAlive()) {
                    if(!Global.KILL_THREAD_SYNC) {
                        try {
                            player.syncMedias();
                            player.syncContents();
                        } catch (ex: Exception) {
                            ex.printStackTrace();
                        }
                        try {
                            // Ten minutes (600000 ms) between rounds; an interrupt from killThread
                            // lands here and ends the loop, as reloadAll clears the flag at once.
                            Thread.sleep(600000);
                            player.getServerContent(playerId);
                        } catch (ex: InterruptedException) {
                            break;
                        } catch (ex: Exception) {
                            ex.printStackTrace();
                        }
                        continue;
                    }
                    Global.KILL_THREAD_SYNC = false;
                    break;
                }
            }
            if (enableScreenshot) {
                screenshot.start(this);
            }
            Util().logViewSync();
            Util().clearLogView();
        }
    }

    fun playAudio() {
        try {
            // The service is bound after a 15-second delay; an interrupt from killAllThreads
            // during that sleep is swallowed, so the bind never happens.
            threadAudio = thread(start = true) {
                try {
                    Thread.sleep(15000);
                    val audioIntent = Intent(this, AudioService::class.java);
                    bindService(audioIntent, serviceConnection, Context.BIND_AUTO_CREATE);

                } catch (_ : Exception) {}
            }

        } catch (ex : Exception) {
            ex.printStackTrace();
        }
    }

    fun fullscreen() {
        window.decorView.systemUiVisibility =  View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE
    }

    /**
     * Stops at the first permission not granted; an empty Config.permissions list yields true.
     */
    fun checkPermissions() : Boolean {
        val permissions = Config.permissions;
        for (permission in permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every permission is checked again rather than relying on grantResults, so start runs
        // only once the full set is granted.
        Permission().requestPermissionsResult(this, requestCode, permissions, grantResults);
        val permissionsOk = checkPermissions();
        if(!permissionsOk) {
            Util().toast("Não foram concedidas as permissões necessárias");
            return ;
        }
        start();
    }

    fun startWs() {
        // A previous server is stopped first, and isReuseAddr lets the new one bind port 8585
        // again at once.
        if(webSocket != null) {
            try {
                webSocket!!.stop();
            } catch (ex : Exception) {
                ex.printStackTrace();
            }
        }
        webSocket = CustomWebSocketServer(8585);
        webSocket!!.setActivity(this);
        webSocket!!.isReuseAddr = true;
        webSocket!!.start();
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data);
        if(enableScreenshot) {
            screenshot.activityResult(requestCode, resultCode, data);
        }
    }

    override fun onDestroy() {
        super.onDestroy();
    }

    override fun onStop() {
        super.onStop();
        // Leaving the foreground shuts the app down unless Global.DONT_KILL was set.
        kill();
    }

    override fun onPause() {
        super.onPause();
    }

    fun kill() {
        // Clears the player, stops the server, dismisses the dialog and stops the threads before
        // finish; System.exit then ends the whole process.
        if(!Global.DONT_KILL) {

            Util().log("Encerrando a aplicação");
            Global.PLAYER = null
            webSocket?.stop();
            dialogConfig?.dialog?.dismiss()
            killAllThreads();
            this.finish();
            System.exit(0);

        }
    }

    override fun onBackPressed() {
        // Back opens the config dialog instead of closing the activity.
        dialogConfig?.show();
    }

    public fun reloadAll() {
        // Threads are interrupted first, then the view is cleared and frames stopped; the kill
        // flags are reset straight away, so the new threads that start creates are not stopped by
        // them.
        killAllThreads();
        Util().clearBody();
        Global.STOP_PLAYER = true;
        Global.PLAYER?.stopFrames();
        appStarted = false;
        Global.KILL_THREAD_PING = false;
        Global.KILL_THREAD_SYNC = false;
        // The no-argument Handler uses the calling thread's Looper, so reloadAll must be called on
        // a thread that has one; start runs on the UI thread about 100 ms later.
        Handler().postDelayed(fun() {
            Global.ACTIVITY!!.runOnUiThread { start(); };
        }, 100);
    }

    fun killAllThreads() {
        // Interrupting ends the ping and sync loops while they sleep; the flags set after it stop
        // them when they next check.
        if(this::threadPing.isInitialized) {
            killThread(threadPing);
        }
        Global.KILL_THREAD_PING = true;
        if(this::threadSync.isInitialized) {
            killThread(threadSync);
        }
        Global.KILL_THREAD_SYNC = true;
        if(this::threadAudio.isInitialized) {
            killThread(threadAudio);
        }
        // This thread is not created in this class, so it may be null; killThread handles that
        // case too.
        if(Global.THREAD_MONITOR_AUDIO != null) {
            killThread(Global.THREAD_MONITOR_AUDIO);
        }
        dialogConfig?.threadPinAlive = false;
    }


    /**
     * Only live threads are interrupted; null and exceptions are ignored, so calling it on a
     * finished or missing thread does nothing.
     */
    fun killThread(thr: Thread?) {
        try
        {
            if(thr != null) {
                if(thr.isAlive) {
                    thr.interrupt();
                }
            }
        } catch (_ : Exception) {}
    }

    /**
     * Every 15 seconds, forever, it shows availMem / totalMem * 100 truncated to an integer, e.g.
     * 1.5 GB free out of 3 GB shows 50.
     */
    fun memoryMonitor() {
        thread(start = true) {
            while(true) {
                val mi = ActivityManager.MemoryInfo()
                val activityManager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
                activityManager.getMemoryInfo(mi)
                val available: Float = mi.availMem.toFloat()
                val total: Float = mi.totalMem.toFloat()
                val percent: Float = (available / total) * 100
                val free: Int = percent.toInt();
                Util().toast("Memoray usage: "+ free + "%");
                Thread.sleep(15000);
            }
        }
    }
}
