/*
 * Registers ScoAudioStateReceiver on the test application with the receiver's own intent filter.
 * It checks that an SCO audio state broadcast resolves to that receiver alone. It then delivers
 * one broadcast with a connected state and one with no state extra at all.
 */
package app.audio

import android.content.Intent
import android.media.AudioManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ScoAudioStateReceiverTest {
    @Test
    @Suppress("DEPRECATION")
    fun receivesScoAudioStateBroadcasts() {
        val app = RuntimeEnvironment.getApplication()
        val receiver = ScoAudioStateReceiver(app)
        app.registerReceiver(receiver, receiver.intentFilter)
        val intent = Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
            .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED)
        // getReceiversForIntent checks the filter match, not delivery, and the list must hold
        // exactly this receiver.
        assertEquals(listOf(receiver), shadowOf(app).getReceiversForIntent(intent))
        app.sendBroadcast(intent)
        // Carries no EXTRA_SCO_AUDIO_STATE, so the receiver gets only the extra's default.
        app.sendBroadcast(Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED))
        // Idling the main looper runs the pending broadcasts; the test passes as long as neither
        // delivery throws.
        ShadowLooper.idleMainLooper()
    }
}
