package br.com.cyvalin.cyvalin

import android.content.Context
import android.net.ConnectivityManager
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import br.com.cyvalin.cyvalin.models.Media
import br.com.cyvalin.gnplayer.R
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.concurrent.thread

/**
 * Helpers shared by every class. It keeps no state of its own: preferences, files and views are
 * reached through Global.ACTIVITY and Config.
 */
class Util {

    /**
     * A missing key reads as "", so callers compare with "" rather than null.
     */
    fun getPreference(key: String): String? {
        return preferences().getString(key, "")
    }

    fun setPreference(key: String, value: String) {
        preferences().edit().putString(key, value).apply()
    }

    /**
     * Throws while Global.ACTIVITY is null.
     */
    private fun preferences() = Global.ACTIVITY!!.getSharedPreferences("gnplayer", Context.MODE_PRIVATE)

    /**
     * Six independent digits with leading zeros kept, e.g. 0, 4, 2, 9, 1, 7 gives "042917".
     */
    fun pinGenerate(): String {
        return (1..6).map { SecureRandom().nextInt(10) }.joinToString("")
    }

    /**
     * 32 lowercase hex characters, 128 random bits.
     */
    fun hashGenerate(): String {
        return (1..32).map { "0123456789abcdef"[SecureRandom().nextInt(16)] }.joinToString("")
    }

    /**
     * HTTP GET of url, returning the body. It is called on the UI thread too, where Android
     * forbids network, so the call runs on a worker thread and is waited for. A failed connection
     * or an answer outside 2xx throws.
     */
    fun request(url: String): String {
        var body = ""
        var error: Exception? = null
        // join() makes the worker's writes to body and error visible here; interrupting the caller
        // makes join() throw InterruptedException.
        thread(start = true) {
            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                body = connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
            } catch (ex: Exception) {
                error = ex
            }
        }.join()
        if (error != null) throw error!!
        return body
    }

    /**
     * Saves url into the folder localPath under the url's file name, making the folders.
     */
    fun download(url: String, localPath: String) {
        File(localPath).mkdirs()
        // localPath must end in a separator; the name is the text after the last "/", so
        // ".../202401/banner.jpg" saves "banner.jpg".
        val file = File(localPath + url.substring(url.lastIndexOf("/") + 1))
        // An existing file of that name is overwritten.
        URL(url).openStream().use { input -> file.outputStream().use { input.copyTo(it) } }
    }

    fun readFile(file: File): String {
        return file.readText(Charsets.UTF_8)
    }

    fun writeFile(path: String, text: String) {
        File(path).writeText(text, Charsets.UTF_8)
    }

    fun toast(text: String) {
        Global.ACTIVITY!!.runOnUiThread {
            Toast.makeText(Global.ACTIVITY, text, Toast.LENGTH_LONG).show()
        }
    }

    fun log(text: String) {
        Log.i("GnPlayer", text)
    }

    fun dateTimeBr(): String {
        return SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(Date())
    }

    /**
     * Compared as text with the "entrada" and "saida" dates stripped of their separators.
     */
    fun getCurrentTime(): String {
        // The fixed width of 14 digits keeps text order equal to time order; the device's time
        // zone is used.
        return SimpleDateFormat("yyyyMMddHHmmss").format(Date())
    }

    fun isConnected(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network reads as not connected.
        return manager.activeNetworkInfo?.isConnected == true
    }

    /**
     * Posted to the UI thread so worker threads can call it; the views change later, not by the
     * time this returns.
     */
    fun clearBody() {
        Global.ACTIVITY!!.runOnUiThread {
            Global.ACTIVITY!!.findViewById<ConstraintLayout>(R.id.body).removeAllViews()
        }
    }

    fun addView(view: View) {
        Global.ACTIVITY!!.runOnUiThread {
            Global.ACTIVITY!!.findViewById<ConstraintLayout>(R.id.body).addView(view)
        }
    }

    /**
     * 0 leaves the body as it is. 1 (Vertical) turns it 90 degrees and 2 (Vertical Invertido) 270,
     * sized height x width and centred so it fills the screen; the screen sizes are swapped so the
     * frames scale to the turned body.
     */
    fun changeOrientation(body: ConstraintLayout, orientation: Int) {
        if (orientation != 1 && orientation != 2) return
        val width = Global.SCREEN_WIDTH
        val height = Global.SCREEN_HEIGHT
        // On a 1280 x 720 screen the body becomes 720 x 1280; turning about its centre and
        // shifting by 280 and -280 puts that centre on the screen's.
        body.layoutParams = body.layoutParams.apply {
            this.width = height
            this.height = width
        }
        body.rotation = if (orientation == 1) 90F else 270F
        body.translationX = (width - height) / 2F
        body.translationY = (height - width) / 2F
        // Must run once per start: a second call would read the already swapped sizes.
        Global.SCREEN_WIDTH = height
        Global.SCREEN_HEIGHT = width
    }

    /**
     * Reports the device to the server every 60 s until interrupted or KILL_THREAD_PING is set.
     */
    fun ping(): Thread {
        return thread(start = true) {
            // The flag is read only between rounds, so without an interrupt it takes up to 60 s to
            // stop.
            while (!Global.KILL_THREAD_PING) {
                try {
                    request(Config.SERVER + "api/ping/hash/" + Global.HASH + "/versao/" + Config.APP_VERSION)
                } catch (ex: InterruptedException) {
                    break
                } catch (ex: Exception) {
                    // Any other failure is only logged and retried next round.
                    log("Ping falhou: " + ex.message)
                }
                try {
                    Thread.sleep(60000)
                } catch (ex: InterruptedException) {
                    break
                }
            }
        }
    }

    /**
     * Records one line per media shown: media id, campaign id and time.
     */
    fun logView(media: Media) {
        // Appends, creating the file on first use; media 11 of campaign 1 gives "11;1;" then the
        // 14-digit time.
        viewsLog().appendText(
            "" + media.id + ";" + media.idCampaing + ";" + getCurrentTime() + "\n", Charsets.UTF_8)
    }

    fun logViewSync() {
        val file = viewsLog()
        // No file means no views since the last clear, so nothing is sent.
        if (!file.exists()) return
        val lines = readFile(file)
        // Runs on a worker and is waited for, as in request.
        thread(start = true) {
            try {
                val connection = URL(Config.SERVER + "api/log-exibicoes/hash/" + Global.HASH).openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.outputStream.use { it.write(lines.toByteArray(Charsets.UTF_8)) }
                // Reading the answer completes the POST; a failure is only logged, so this returns
                // normally either way.
                connection.inputStream.close()
            } catch (ex: Exception) {
                log("Envio das exibições falhou: " + ex.message)
            }
        }.join()
    }

    fun clearLogView() {
        viewsLog().delete()
    }

    private fun viewsLog() = File(Config.GN_PATH + "views.log")
}
