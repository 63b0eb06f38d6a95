/*
 * Holds one app event and builds the JSON object that the flusher sends for it.
 */
package appevents

import org.json.JSONObject

/** An app event waiting for the next flush; [logTime] is in seconds. */
class PendingEvent(
    val name: String,
    val parameters: Map<String, Any?> = emptyMap(),
    val logTime: Long = System.currentTimeMillis() / 1000L
) {
    fun toJson(): JSONObject {
        val json = JSONObject().put("_eventName", name).put("_logTime", logTime)
        // Parameters are put after the name and time, so a parameter keyed _eventName or _logTime
        // replaces them.
        for ((key, value) in parameters) json.put(key, value)
        return json
    }
}
