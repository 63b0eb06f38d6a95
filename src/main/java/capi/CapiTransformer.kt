/*
 * Holds the fixed tables that rename app event fields and event names into their outgoing form,
 * plus one value normalizer. topLevelMapping places each top-level field in a section under a
 * target name. customEventMapping does the same for custom event fields. eventNameMapping converts
 * lower-case predicted names. The tables are read-only maps built once, when the object is first
 * used.
 */
package capi

/** How app event fields and names become conversions-API fields and names. */
object CapiTransformer {
    /** Section of a top-level field: its ordinal is what DispatchTask kind 19 reads. */
    enum class Section { USER_DATA, APP_DATA }

    /**
     * rawValue is the outgoing field name. For example, ADVERTISER_ID maps to MADID, whose
     * rawValue is madid.
     */
    enum class Target(val rawValue: String) {
        USER_DATA("user_data"), ANON_ID("anon_id"), MADID("madid"), APP_VERSION("application_version"),
        DEVICE_OS("os_version"), EVENT_NAME("event_name"), EVENT_TIME("event_time"), VALUE("value"),
        CURRENCY("currency")
    }

    /**
     * Only these four event names have a target. Any other name has no entry in eventNameMapping.
     */
    enum class EventName(val rawValue: String) {
        PURCHASE("Purchase"), ADD_TO_CART("AddToCart"), COMPLETE_REGISTRATION("CompleteRegistration"),
        SEARCH("Search")
    }

    class TopLevelMapping(val section: Section, val target: Target)
    /**
     * section is null for the event name and time, which belong to no CustomSection.
     */
    class CustomMapping(val section: CustomSection?, val target: Target)

    val topLevelMapping = mapOf(
        TopLevelField.USER_DATA to TopLevelMapping(Section.USER_DATA, Target.USER_DATA),
        TopLevelField.ANON_ID to TopLevelMapping(Section.USER_DATA, Target.ANON_ID),
        TopLevelField.ADVERTISER_ID to TopLevelMapping(Section.USER_DATA, Target.MADID),
        TopLevelField.APP_VERSION to TopLevelMapping(Section.APP_DATA, Target.APP_VERSION),
        TopLevelField.DEVICE_OS to TopLevelMapping(Section.APP_DATA, Target.DEVICE_OS)
    )

    val customEventMapping = mapOf(
        CustomEventField.EVENT_NAME to CustomMapping(null, Target.EVENT_NAME),
        CustomEventField.EVENT_TIME to CustomMapping(null, Target.EVENT_TIME),
        CustomEventField.VALUE_TO_SUM to CustomMapping(CustomSection.CUSTOM_DATA, Target.VALUE),
        CustomEventField.CURRENCY to CustomMapping(CustomSection.CUSTOM_DATA, Target.CURRENCY)
    )

    /** App event names, as the click prediction names them, to conversions-API names. */
    val eventNameMapping: Map<String, EventName?> = mapOf(
        "purchase" to EventName.PURCHASE,
        "add_to_cart" to EventName.ADD_TO_CART,
        "complete_registration" to EventName.COMPLETE_REGISTRATION,
        "search" to EventName.SEARCH
    )

    /** The value to sum becomes a number where it reads as one; any other value stays as it is. */
    @JvmStatic
    fun normalizeValue(value: Any, key: String): Any? =
        if (key == CustomEventField.VALUE_TO_SUM.rawValue) value.toString().toDoubleOrNull() ?: value else value
}
