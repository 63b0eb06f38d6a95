/*
 * Decides what happens to one sent batch of events once its response code is known. A 503 puts the
 * batch back in the queue, and any other code is logged.
 */
package capi

import core.LogCategory
import logging.Logger
import java.net.HttpURLConnection

/** Hears how sending [events] ended. */
class BatchResultHandler(val events: List<Map<String, Any?>>, val kind: Int) {
    fun onResult(response: String?, code: Int) {
        // 503 (also an unknown host or a failed connection): the batch goes back to the head of the
        // queue for the next send.
        if (code == HttpURLConnection.HTTP_UNAVAILABLE) {
            // addAll at index 0 keeps the batch in its own order, ahead of events queued since it
            // was taken.
            CapiSender.transformedEvents.addAll(0, events)
        } else {
            Logger.log(LogCategory.APP_EVENTS, "CAPITransformerWebRequests", "Batch of %s sent: %s %s",
                events.size, code, response)
        }
    }
}
