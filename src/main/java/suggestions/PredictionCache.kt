/*
 * A later prediction for the same key replaces the earlier one. The concurrent map lets the
 * prediction thread write while other threads read.
 */
package suggestions

import java.util.concurrent.ConcurrentHashMap

/** The last predicted event for each click's event key. */
object PredictionCache {
    val predictions = ConcurrentHashMap<String, String>()

    @JvmStatic
    fun record(eventKey: String, predictedEvent: String) {
        predictions[eventKey] = predictedEvent
    }
}
