/*
 * Takes every queued event at once, packs them into one request under the app's package path, and
 * runs it on the flushing thread before returning.
 */
package appevents

import app.dispatch.DispatchTask
import core.ApiRequest
import org.json.JSONArray
import org.json.JSONObject
import sdk.SdkConfig
import java.util.concurrent.ConcurrentLinkedQueue

/** Queues app events and sends them, all at once, through the conversions job (DispatchTask kind 19). */
object EventFlusher {
    val queue = ConcurrentLinkedQueue<PendingEvent>()

    @JvmStatic
    fun flush(reason: FlushReason) {
        // poll returns null once the queue is empty, which ends the sequence. An event added
        // during the drain may join this batch or wait for the next flush.
        val events = generateSequence { queue.poll() }.toList()
        if (events.isEmpty()) return
        // Each event travels as the text of its JSON object inside one JSON array.
        val tag = JSONArray(events.map { it.toJson().toString() }).toString()
        // SdkConfig must already hold a context, or this throws IllegalStateException.
        val path = SdkConfig.getApplicationContext().packageName + "/activities"
        DispatchTask(ApiRequest(path, JSONObject().put("event", "CUSTOM_APP_EVENTS"), tag), 19).run()
    }
}
