package br.com.cyvalin.cyvalin.models

import android.os.Handler

import androidx.constraintlayout.widget.ConstraintLayout

import br.com.cyvalin.cyvalin.Global
import br.com.cyvalin.cyvalin.Util

import java.util.ArrayList
import java.util.Calendar

class Frame {
    var id : Int? = null
    var name : String? = null
    var width = 0;
    var widthReal = 0;
    var heightReal = 0;
    var topReal = 0;
    var leftReal = 0;
    var height = 0;
    var position = 0;
    var campaigns : ArrayList<Campaign> = ArrayList()
    var campaignsTmp : ArrayList<Campaign> = ArrayList()
    var campaignIdx = 0;
    var frameView : ConstraintLayout? = null
    lateinit var handlerPlayNext : Handler
    lateinit var runnablePlayNext : Runnable
    /**
     * Handler() with no Looper argument binds to the current thread's Looper, so both fields are
     * first set on the UI thread. stop() catches the exception thrown if they are still
     * uninitialized.
     */
    init {
        Global.ACTIVITY!!.runOnUiThread {
            handlerPlayNext = Handler()
            runnablePlayNext = Runnable {

            }
        }

    }

    /**
     * Places the frame at its absolute pixel position, and a higher position value raises it above
     * other frames.
     */
    public fun render() {
        this.frameView = ConstraintLayout(Global.ACTIVITY!!.applicationContext)
        val layoutParams = ConstraintLayout.LayoutParams(this.widthReal, this.heightReal)
        this.frameView!!.layoutParams = layoutParams
        this.frameView!!.x = this.leftReal.toFloat()
        this.frameView!!.y = this.topReal.toFloat()
        this.frameView!!.elevation = this.position.toFloat();

        Util().addView(this.frameView!!)
    }

    fun loadAndPlay() {
        // A frame taken off the screen, when a refresh or a reload cleared the body, ends its loop.
        if (this.frameView?.parent == null) return

        // filtra campanhas que estao validas por agendamento
        filterCampaigns()

        // seleciona media atual
        val mediaCurrent = this.getCurrentMedia()
        if (mediaCurrent != null) {
            // On a content refresh nothing is shown. The flag is cleared, and 5 s later, if this
            // frame is still shown, the body is cleared and the player restarts.
            if (!Global.CONTENT_REFRESH) {
                // carrega midia na view
                this.loadMedia(mediaCurrent)

                // executa a midia da view
                this.playMedia(mediaCurrent)
            }
            else {
                Global.CONTENT_REFRESH = false
                // Posted, so that the UI thread is not held for the 5 seconds.
                Handler().postDelayed({
                    if (this.frameView?.parent != null) {
                        val util = Util()
                        util.clearBody()

                        if (Global.ACTIVITY != null) {
                            Global.ACTIVITY!!.runOnUiThread {
                                Global.PLAYER!!.play()
                            }
                        }
                    }
                }, 5000)
            }
        } else {
            // Nothing is valid now, so the frame looks again in a second.
            this.runnablePlayNext = Runnable { this.loadAndPlay() }
            this.handlerPlayNext.postDelayed(this.runnablePlayNext, 1000)
        }
    }

    fun loadMedia(media: Media?) {
        if (media != null) {
            media.load()
        }
    }

    fun playMedia(media: Media?) {
        if (media != null) {
            // adiciona na view o objeto de mídia
            if (this.frameView != null &&
                media.objMedia != null &&
                media.objMedia!!.view != null
            ) {
                // The view is attached before play() runs, because Media.play() does nothing while
                // objMedia has no view.
                this.frameView!!.addView(media.objMedia!!.view)
            }

            media.play()

            // registra visualização
            Util().logView(media)

            // ao finalizar o tempo, remove a midia e executa a proxima
            this.handlerPlayNext = Handler()
            // When the media's time runs out, the frame is emptied, the index advances, and the
            // loop runs again after 100 ms.
            this.runnablePlayNext = Runnable {
                Global.ACTIVITY!!.runOnUiThread(java.lang.Runnable {
                    this.frameView!!.removeAllViews()

                    // avanca para a proxima midia para execucao
                    this.advance()

                    // inicia o loop de execucao novamente
                    Handler().postDelayed(java.lang.Runnable {
                        Global.ACTIVITY!!.runOnUiThread(java.lang.Runnable {
                            this.loadAndPlay()
                        })
                    }, 100)
                })
            }

            // Duration is in seconds, so the default 15 becomes 15000 ms.
            val duration = media.duration.toLong() * 1000
            this.handlerPlayNext.postDelayed(this.runnablePlayNext, duration)
        }
    }

    fun getCurrentCampaign() : Campaign? {
        if (this.campaigns.size == 0) {
            return null;
        }

        // Resets the index to 0 when filtering has shrunk the list below campaignIdx.
        if (this.campaigns.size < this.campaignIdx+1) {
            this.campaignIdx = 0
        }

        return this.campaigns[this.campaignIdx]
    }

    fun getCurrentMedia() : Media? {
        var campaign : Campaign? = this.getCurrentCampaign()
        if (campaign != null) {
            var mediaCurrent: Media? = campaign.getCurrentMedia()
            if (mediaCurrent != null) {
                return mediaCurrent
            }
        }

        return null
    }

    /**
     * Each step moves both the media inside the current campaign and the campaign itself. The
     * campaign's own media index is kept, so it resumes there on its next turn.
     */
    fun advance() {
        val campaign = this.getCurrentCampaign();
        if (campaign != null) {
            campaign.advanceMedia()

            // executa proxima campanha
            this.advanceCampaign()
        }
    }

    fun advanceCampaign() {
        var idx = this.campaignIdx+1;
        if (this.campaigns.size <= idx)
            idx = 0;

        this.campaignIdx = idx;
    }

    public fun stop() {
        try {
            this.handlerPlayNext.removeCallbacks(this.runnablePlayNext)
        } catch (ex: Exception) {

        }
    }

    /**
     * Rebuilds campaigns from campaignsTmp. A campaign is kept only if at least one of its medias
     * has a schedule matching now. A media is added once for each schedule that matches, so it can
     * appear more than once.
     */
    public fun filterCampaigns() {
        val calendar = Calendar.getInstance()
        val dtCurrent = Util().getCurrentTime()
        var hour = calendar.get(Calendar.HOUR_OF_DAY).toString()
        var min = calendar.get(Calendar.MINUTE).toString()
        // Zero-pads the hour and minute, so 9:05 becomes "0905" and the value compares as HHMM.
        if (hour.toInt() < 10) hour = "0$hour"
        if (min.toInt() < 10) min = "0$min"
        val time = hour + min

        this.campaigns = ArrayList()

        // percorre cada campanha para definir as validas
        for (campanha in this.campaignsTmp) {

            // limpa midias para dar refresh novamente
            campanha.medias = ArrayList()

            // percorre as medias da campanha, para definir as validas
            for (media in campanha.allMedias) {
                if (media.schedules != null) {
                    for (j in 0 until media.schedules!!.length()) {
                        val agendamento = media.schedules!!.getJSONObject(j)
                        var inicio = agendamento.getString("inicio")
                        // The first 4 digits with the colons removed give HHMM, so "08:30:00"
                        // becomes "0830". A value shorter than that throws.
                        inicio = inicio.replace(":".toRegex(), "").substring(0, 4)

                        var fim = agendamento.getString("fim")
                        fim = fim.replace(":".toRegex(), "").substring(0, 4)

                        var dtEntrada = agendamento.getString("entrada")
                        // Strips separators, so "2020-01-31 10:00:00" becomes "20200131100000".
                        // This is compared as a string against getCurrentTime(), so both need the
                        // same format and length.
                        dtEntrada = dtEntrada.replace("-".toRegex(), "")
                            .replace(":".toRegex(), "")
                            .replace(" ".toRegex(), "")

                        var dtSaida = agendamento.getString("saida")
                        dtSaida = dtSaida.replace("-".toRegex(), "")
                            .replace(":".toRegex(), "")
                            .replace(" ".toRegex(), "")

                        // verifica se esta dentro do horario de exibicao estipulado
                        if (inicio.toInt() <= time.toInt() && fim.toInt() >= time.toInt()) {
                            // verifica se esta dentro do dia de exibicao estipulado
                            if (dtEntrada.compareTo(dtCurrent) <= 0 && dtSaida.compareTo(dtCurrent) >= 0) {
                                campanha.medias.add(media)
                            }
                        }
                    }
                }
            }

            // se existir ao menos uma midia valida na campanha
            // a campanha eh marcada como valida
            if (campanha.medias.size > 0) {
                // Campaigns with no schedules, or with no matching media, are dropped for this
                // cycle.
                this.campaigns.add(campanha)
            }
        }
    }
}
