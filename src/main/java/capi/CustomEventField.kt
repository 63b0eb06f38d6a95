/*
 * The key names of a custom event's fields. The name and time keys match the ones
 * PendingEvent.toJson writes.
 */
package capi

/** Fields of one custom app event. */
enum class CustomEventField(val rawValue: String) {
    EVENT_NAME("_eventName"),
    EVENT_TIME("_logTime"),
    VALUE_TO_SUM("_valueToSum"),
    CURRENCY("currency")
}
