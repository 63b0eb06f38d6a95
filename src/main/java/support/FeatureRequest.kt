/*
 * Bundles a feature name with the callback that gets the answer. The request checks nothing
 * itself.
 */
package support

/** Asks whether [feature] is enabled; the answer goes to [callback]. */
class FeatureRequest(val feature: String, val callback: Callback) {
    fun interface Callback {
        fun onChecked(enabled: Boolean)
    }
}
