/*
 * Each rawValue is the key exactly as it appears in the event.
 */
package capi

/** Top-level fields passed through unchanged. */
enum class OtherField(val rawValue: String) {
    EVENT("event"),
    ADVERTISER_TRACKING_ENABLED("advertiser_tracking_enabled"),
    APPLICATION_TRACKING_ENABLED("application_tracking_enabled")
}
