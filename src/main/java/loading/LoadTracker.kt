/*
 * Holds a mutable count and a listener. Nothing in this class changes the count or calls the
 * listener.
 */
package loading

/** Counts loads still pending; [listener] hears when none is left. */
class LoadTracker(var pendingCount: Int, val listener: Listener) {
    fun interface Listener {
        fun onLoaded()
    }
}
