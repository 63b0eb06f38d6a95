/*
 * Turns a predicted event into a PendingEvent flagged as suggested, so that the next
 * EventFlusher.flush sends it.
 */
package ml

import appevents.EventFlusher
import appevents.PendingEvent

object PredictedEventProcessor {
    /** Queues [event], predicted for a click on a button with [buttonText], for the next flush. */
    @JvmStatic
    fun process(event: String, buttonText: String, dense: FloatArray) {
        EventFlusher.queue.add(PendingEvent(event,
            mapOf("_is_suggested_event" to "1", "_button_text" to buttonText, "_dense" to dense.joinToString(","))))
    }
}
