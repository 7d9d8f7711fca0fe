/*
 * Publishes the bound AudioService in Global.AUDIO_SERVICE while the binding lasts, and sets it
 * back to null when the system reports the service disconnected.
 */
package br.com.cyvalin.cyvalin

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder

class AudioServiceConnection : ServiceConnection {

    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        Global.AUDIO_SERVICE = (service as AudioService.AudioBinder).getService()
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        Global.AUDIO_SERVICE = null
    }
}
