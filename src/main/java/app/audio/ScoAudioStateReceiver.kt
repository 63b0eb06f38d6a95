/*
 * Receives broadcasts of Bluetooth SCO audio state changes and reads the new state from each
 * intent. The intent filter, audio manager and both listener sets are built once in init.
 * Registration with the filter, the registered flag and the stored state are left to callers.
 */
package app.audio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager

import java.util.HashSet

import media.AudioRoute

class ScoAudioStateReceiver(val context: Context) : BroadcastReceiver() {
    val intentFilter: IntentFilter
    val audioManager: AudioManager
    val listeners: HashSet<ScoStateListener>
    val pendingListeners: HashSet<ScoStateListener>
    var registered = false
    var state: AudioRoute? = null

    init {
        intentFilter = IntentFilter()
        audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        listeners = HashSet()
        pendingListeners = HashSet()
        // The filter matches only the SCO state-updated action, so a receiver registered with it
        // gets no other broadcasts.
        intentFilter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
    }
    override fun onReceive(context: Context, intent: Intent) {
        // A missing extra yields -1, which matches neither case below, so such an intent changes
        // nothing.
        val currentState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1)
        val bluetoothRelatedListeners: Iterable<ScoStateListener> = listeners

        // Listeners are walked for both states but take no action here.
        when (currentState) {
            AudioManager.SCO_AUDIO_STATE_CONNECTED -> {
                bluetoothRelatedListeners.forEach { }
            }
            AudioManager.SCO_AUDIO_STATE_DISCONNECTED -> {
                bluetoothRelatedListeners.forEach { }
            }
        }
    }
}
