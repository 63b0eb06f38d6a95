package support

import java.util.concurrent.ConcurrentHashMap

/**
 * A concurrent set of enabled feature names. A name that was never added reads as disabled.
 */
object FeatureFlags {
    /** The features that are enabled. */
    val enabled: MutableSet<String> = ConcurrentHashMap.newKeySet()

    @JvmStatic
    fun isEnabled(feature: String) = feature in enabled
}
