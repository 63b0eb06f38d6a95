/*
 * Each rawValue is the key in the incoming event, and CapiTransformer.topLevelMapping gives every
 * entry a section and a target.
 */
package capi

/** Top-level app event fields that the transformer maps. */
enum class TopLevelField(val rawValue: String) {
    USER_DATA("ud"),
    ANON_ID("anon_id"),
    ADVERTISER_ID("advertiser_id"),
    APP_VERSION("app_version"),
    DEVICE_OS("device_os")
}
