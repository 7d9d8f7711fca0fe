package br.com.cyvalin.cyvalin

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder

/**
 * Bound service for the player's audio; its binder hands the service back to the activity.
 */
class AudioService : Service() {

    /**
     * Each bind makes a new binder, but getService always hands back this one service instance.
     */
    inner class AudioBinder : Binder() {
        fun getService(): AudioService = this@AudioService
    }

    override fun onBind(intent: Intent?): IBinder {
        return AudioBinder()
    }
}
