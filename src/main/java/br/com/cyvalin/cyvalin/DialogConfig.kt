/*
 * Builds and runs the settings dialog for the player. It shows the clock, the internet status, the
 * registration state, an orientation picker and either a PIN or an unlink button. The constructor
 * creates the long-lived views and a random PIN, and starts PIN polling when no player id is
 * stored. show() builds the dialog once, then refreshes and redisplays it on each call. Background
 * threads poll the server and the connection every 30 seconds and post view changes through
 * runOnUiThread. checkAuth() and the unlink button write the shared id_player/hash preferences and
 * Global fields, then call reloadAll.
 */
package br.com.cyvalin.cyvalin

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.Typeface
import android.os.Handler
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import kotlin.concurrent.thread
import org.json.JSONException
import org.json.JSONObject

/**
 * The views held in fields are created once per instance and reused. createLayout() and
 * updateDialog() attach them to new parents, and the background threads update them.
 */
class DialogConfig(activity: MainActivity) {
    lateinit var builder: AlertDialog.Builder
    var dialog: AlertDialog? = null
    /**
     * Guards the one-time build in show(). Only the Sair button sets it back to false.
     */
    var opened: Boolean = false
    var activity: MainActivity? = null
    var txtPin: TextView
    var txtPinVal: TextView? = null
    var btnDesreg: Button
    var colRight: LinearLayout
    var firstRotation: Boolean = true
    /**
     * -1 until the Spinner reports its first selection. After that it holds the last reported
     * position.
     */
    var posSelected: Int = -1
    /**
     * pinMonitor() reads this at the top of each pass, so it decides whether the polling loop goes
     * on.
     */
    var threadPinAlive:Boolean = false

    lateinit var txtInternetVal: TextView // Online / Offline
    var txtHoraVal: TextView // Data / hora atual
    var txtPlayerVal: TextView // Registrado / Não registrado
    var cmbOrientacao: Spinner // Horizontal / Vertical


    init {
        firstRotation = true
        posSelected = -1
        this.activity = activity
        txtPinVal = TextView(activity)
        // The PIN is generated once per instance. checkAuth() sends this same text, so the PIN the
        // server checks is always the one on screen.
        txtPinVal!!.text = Util().pinGenerate()

        btnDesreg = Button(activity)
        colRight = LinearLayout(activity)
        txtHoraVal = TextView(activity)
        txtPlayerVal = TextView(activity)
        txtPin = TextView(activity)
        cmbOrientacao = Spinner(activity)

        val idPlayer = Util().getPreference("id_player")
        // A missing or empty stored player id means the device is unregistered, so a background
        // thread starts polling the server with the PIN.
        if(idPlayer==null || idPlayer==""){
            threadPinAlive = true
            thread(start = true) { pinMonitor() }
        }
        else {
            // This re-reads the same preference the outer branch just found non-empty, so the
            // inner check never passes.
            val idPlayer = Util().getPreference("id_player")
            if(idPlayer==null || idPlayer==""){
                try{
                    checkAuth()
                }catch (e:java.lang.Exception){}
                if(idPlayer==null || idPlayer==""){
                    threadPinAlive = true
                    thread(start = true) { pinMonitor() }
                }
            }

        }
    }

    /**
     * A Kotlin Boolean field cannot be null, so opened starts false and the first call always
     * builds the dialog. Later calls skip straight to updateDialog() and show().
     */
    fun show() {
        if (!opened) {
            opened = true
            builder = AlertDialog.Builder(activity!!)
            builder.setTitle("Configurações")
            // This must run before builder.create(), because the buttons are set on the builder
            // and create() takes them from it.
            createEvents()
            val view: LinearLayout = createLayout()
            builder.setView(view)
            dialog = builder.create()

            // SetOnShowListener:
            dialog!!.setOnShowListener {
                // Get the Alert Dialog button and request focus:
                val btn: Button = this.dialog!!.getButton(DialogInterface.BUTTON_NEGATIVE)
                // The negative button is "Ocultar", so that button holds focus whenever the dialog
                // appears.
                btn.requestFocus()
            }

            // Thread para acompanhar conexão com a internet:
            thread(start = true) {
                internetMonitor()
            } // Verifica a internet

        }
        // This runs on every show, so the right column matches the current Global.PLAYER_ID even
        // if registration changed while the dialog was hidden.
        updateDialog()
        dialog!!.show()
    }

    fun createEvents() {
        // Dismissing only hides the dialog. The built dialog and opened stay as they are, so the
        // next show() reuses them.
        builder.setNegativeButton("Ocultar", DialogInterface.OnClickListener { dialog, whichButton -> dialog!!.dismiss() }) // Botão ocultar
        builder.setNeutralButton("Sair", DialogInterface.OnClickListener { dialog, whichButton ->
            opened = false
            activity!!.finish()
        }) // Botão sair

        btnDesreg.setOnClickListener {
            try{
                // Any failure of this server request is swallowed, so the local unlink below goes
                // ahead whether or not the server was told.
                val url:String = Config.SERVER+"api/desvincular/hash/"+Global.HASH
                Util().request(url)
            }catch (e:java.lang.Exception){}

            // A new hash is stored and put in Global.HASH. The next checkAuth() request then
            // registers under that hash instead of the old one.
            val hash = Util().hashGenerate()
            Util().toast("Player desvinculado")
            Util().setPreference("id_player", "")
            Util().setPreference("hash", hash)
            Global.HASH = hash;
            Global.PLAYER_ID = "";
            // The reload comes 5000 ms later, posted so that the UI thread is not held meanwhile.
            Handler().postDelayed({
                activity!!.reloadAll()
                // The PIN loop ends once threadPinAlive is false, which killAllThreads sets. A loop
                // still asleep when this sets it true again goes on polling beside the new one.
                threadPinAlive = true
                thread(start = true) { pinMonitor() }
            }, 5000)
        }

    }

    fun createLayout(): LinearLayout {

        var containerLayout: LinearLayout.LayoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT)
        // Each field row is a fixed 80 pixels tall.
        var containerLin: LinearLayout.LayoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,80)
        // Both columns have zero width, so the weights split the row between them: 70% for the
        // left column and 30% for the right.
        var paramsColLeft: LinearLayout.LayoutParams = LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,0.7F)
        var paramsColRight: LinearLayout.LayoutParams = LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,0.3F)

        var paramsField1: LinearLayout.LayoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Weights 2 and 1 set how the row's width is shared between the label and its value, with
        // 7 pixels of margin on each side.
        paramsField1.weight = 2F; paramsField1.setMargins(7,0,7,0)
        var paramsField2: LinearLayout.LayoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        paramsField2.weight = 1F; paramsField2.setMargins(7,0,7,0)
        var paramsLabelPin: LinearLayout.LayoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        var paramsValuePin: LinearLayout.LayoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        var paramsBtnDesreg:LinearLayout.LayoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)


        // Container horizontal (geral)
        val container = LinearLayout(activity!!)
        container.layoutParams = containerLayout
        container.orientation = LinearLayout.HORIZONTAL
        container.setPadding(60, 50, 60, 20)

            // Coluna esquerda:
            val colLeft = LinearLayout(activity!!)
            colLeft.layoutParams = paramsColLeft
            colLeft.orientation = LinearLayout.VERTICAL
            container.addView(colLeft)

                // Campo Horário
                val linhaHora = LinearLayout(activity!!)
                linhaHora.orientation = LinearLayout.HORIZONTAL
                linhaHora.layoutParams = containerLin
                colLeft.addView(linhaHora)

                    val txtHora = TextView(activity)
                    txtHora.layoutParams = paramsField1
                    txtHora.text = "Horário:"
                    linhaHora.addView(txtHora)

                    // The value is set once here. internetMonitor() then rewrites it every 30
                    // seconds.
                    txtHoraVal.layoutParams = paramsField2
                    txtHoraVal.text = Util().dateTimeBr()
                    txtHoraVal.gravity = Gravity.LEFT
                    txtHoraVal.textSize = 14F;
                    linhaHora.addView(txtHoraVal)

                // Campo Internet
                val linhaInternet = LinearLayout(activity!!)
                linhaInternet.orientation = LinearLayout.HORIZONTAL
                linhaInternet.layoutParams = containerLin
                colLeft.addView(linhaInternet)

                    val txtInternet = TextView(activity)
                    txtInternet.layoutParams = paramsField1
                    txtInternet.text = "Internet:"
                    linhaInternet.addView(txtInternet)

                    // A new view is assigned on every layout build. internetMonitor() always
                    // writes to whichever view this field currently refers to.
                    txtInternetVal = TextView(activity)
                    txtInternetVal.layoutParams = paramsField2
                    txtInternetVal.gravity = Gravity.LEFT
                    txtInternetVal.text = "..."
                    linhaInternet.addView(txtInternetVal)

                // Campo Player
                val linhaPlayer = LinearLayout(activity!!)
                linhaPlayer.orientation = LinearLayout.HORIZONTAL
                linhaPlayer.layoutParams = containerLin
                colLeft.addView(linhaPlayer)

                    val txtPlayer = TextView(activity)
                    txtPlayer.layoutParams = paramsField1
                    txtPlayer.text = "Player:"
                    linhaPlayer.addView(txtPlayer)

                    txtPlayerVal.layoutParams = paramsField2
                    txtPlayerVal.gravity = Gravity.LEFT
                    txtPlayerVal.text = "Não registrado"
                    linhaPlayer.addView(txtPlayerVal)

                // Campo Orientação
                val linhaOrientacao = LinearLayout(activity!!)
                linhaOrientacao.orientation = LinearLayout.HORIZONTAL
                linhaOrientacao.layoutParams = containerLin
                colLeft.addView(linhaOrientacao)

                    val txtOrientacao = TextView(activity)
                    txtOrientacao.layoutParams = paramsField1
                    txtOrientacao.text = "Orientação:"
                    linhaOrientacao.addView(txtOrientacao)

                    cmbOrientacao.layoutParams = paramsField2
                    cmbOrientacao.gravity = Gravity.LEFT
                    linhaOrientacao.addView(cmbOrientacao)

            // The list index is the value saved as "orientation": 0 is Horizontal, 1 is Vertical
            // and 2 is Vertical Invertido.
            val items = listOf("Horizontal", "Vertical", "Vertical Invertido")
            val ctx = activity!!.applicationContext
            val adapter = ArrayAdapter(ctx,
                android.R.layout.simple_spinner_item, items)
            adapter.setDropDownViewResource(android.R
                .layout.simple_spinner_dropdown_item)
            cmbOrientacao.adapter = adapter

            // The listener is attached before setSelection below, so the restored position is
            // reported while posSelected is still -1.
            cmbOrientacao.onItemSelectedListener = object:AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?,
                                            position: Int, id: Long) {

                    // Caso tenha modificado (depois da primeira vez que entrou com o Spinner):
                    // posSelected starts at -1, so the first selection the Spinner reports (its
                    // initial or restored position) is recorded without saving or showing the
                    // toast. Only later changes are saved as "orientation" and need a reload to
                    // take effect.
                    if(posSelected>-1){
                        Util().setPreference("orientation", position.toString())
                        Util().toast("Recarregue o aplicativo")
                    }
                    // This is updated on every report, including the first one, which is what
                    // turns on saving for later changes.
                    posSelected = position

                }
                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            }

            // Pega a orientação atual
            val oriDb =  Util().getPreference("orientation")
            // The stored text is parsed with toInt, so a non-numeric value throws
            // NumberFormatException. For example, "2" selects "Vertical Invertido".
            if(oriDb!=null && oriDb!=""){
                cmbOrientacao.setSelection(oriDb.toInt())
            }

            // Coluna direita:
            colRight.orientation = LinearLayout.VERTICAL
            colRight.layoutParams = paramsColRight
            colRight.gravity = Gravity.CENTER
            // This second assignment replaces the first, so CENTER_HORIZONTAL is the gravity in
            // effect.
            colRight.gravity = Gravity.CENTER_HORIZONTAL
            container.addView(colRight)

                    // The button is set up here but not added. updateDialog() decides whether it
                    // or the PIN views occupy the right column.
                    btnDesreg.layoutParams = paramsBtnDesreg
                    btnDesreg.text = "Desvincular"

                    txtPin.layoutParams = paramsLabelPin
                    txtPin.text = "PIN:"
                    txtPin.gravity = Gravity.CENTER
                    colRight.addView(txtPin)

                    txtPinVal!!.layoutParams = paramsValuePin
                    txtPinVal!!.gravity = Gravity.CENTER
                    txtPinVal!!.textSize = 40F
                    txtPinVal!!.setTextColor(Color.parseColor("#034891")) // Azul escuro
                    txtPinVal!!.setTypeface(txtPin.typeface, Typeface.BOLD) // Negrito
                    colRight.addView(txtPinVal)

        return container
    }

    /**
     * Each branch empties colRight before adding views. Android throws IllegalStateException when
     * a view that already has a parent is added again. Example: PLAYER_ID "12" shows "Registrado
     * (#12)" in green with the unlink button, and "" shows the PIN in black.
     */
    fun updateDialog() {
        if (Global.PLAYER_ID != "") {
            colRight.removeAllViews()
            colRight.addView(btnDesreg)
            txtPlayerVal.text = "Registrado (#" + Global.PLAYER_ID+")"
            txtPlayerVal.setTextColor(Color.GREEN)
        } else {
            colRight.removeAllViews()
            colRight.addView(txtPin)
            colRight.addView(txtPinVal)
            txtPlayerVal.text = "Não registrado"
            txtPlayerVal.setTextColor(Color.BLACK)
        }
    }

    fun internetMonitor() {
        // This loop has no exit. It refreshes status and clock, then sleeps 30000 ms. Any
        // exception is swallowed so the loop keeps going.
        while (true) {
            try {
                if (activity != null) {
                    val conn = Util().isConnected(activity!!)
                    var connText = ""
                    var color = Color.BLACK
                    if (conn) {
                        connText = "ONLINE"
                        color = Color.GREEN
                    } else {
                        connText = "OFFLINE"
                        color = Color.RED
                    }
                    // The status is computed on this background thread, but view changes are
                    // posted to the UI thread, the only thread allowed to touch views.
                    activity!!.runOnUiThread {
                        txtInternetVal.text = connText
                        txtInternetVal.setTextColor(color)
                        txtHoraVal.text = Util().dateTimeBr()
                    }
                }
            } catch (e: Exception) {
            }
            try {
                Thread.sleep(30000)
            } catch (e: Exception) {
            }
        } // While infinito.
    }

    fun pinMonitor() {
        // Enquanto não possuir PIN:
        while(threadPinAlive == true) {

            try {
                checkAuth()
            } catch (e: Exception) {
                e.printStackTrace()
            }

            try {
                Thread.sleep(30000)
            } catch (e: Exception) {
            }
        }

    } // Fim thread PIN

    /**
     * The response must be JSON. A non-JSON reply throws JSONException to the caller, which
     * pinMonitor() prints and the constructor ignores.
     */
    @Throws(InterruptedException::class, JSONException::class)
    fun checkAuth(){
        // Monta request no servidor para verificar o PIN:
        val url:String = Config.SERVER + "api/registrar-player/pin/" + txtPinVal!!.text + "/hash/" + Global.HASH + "/versao/"+Config.APP_VERSION
        val strInfo = Util().request(url)
        val jsonInfo = JSONObject(strInfo)

        // Se tiver info de acesso:
        if (jsonInfo.has("access")) {

            val access = jsonInfo.getString("access")

            // Liberou o acesso:
            if (access == "allow") {

                // Registra o player caso o id_player seja diferente do atual
                val idPlayer = jsonInfo.getString("id_player")
                if (idPlayer != Global.PLAYER_ID) {
                    Util().toast("Player registrado com sucesso!")
                    Util().setPreference("id_player", idPlayer)
                    Global.PLAYER_ID = idPlayer
                    // When show() has not yet built the dialog, dialog is null and the safe call
                    // does nothing.
                    dialog?.dismiss()
                    activity!!.runOnUiThread {
                        activity!!.reloadAll()
                    }
                }
            } else if (access == "deny") {
                // Acesso negado: remove o registro do player
                val idPlayer = Util().getPreference("id_player")
                // The previous stored id is read first, so a reload happens only when a
                // registration is actually removed. This branch calls reloadAll on the calling
                // thread, while the allow branch posts it to the UI thread.
                Global.PLAYER_ID = ""
                Util().setPreference("id_player", "")
                if (idPlayer != null && idPlayer != "") {
                    activity!!.reloadAll()
                }
            }
        }
    }
}
