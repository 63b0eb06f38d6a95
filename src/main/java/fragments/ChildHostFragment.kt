/*
 * Ties a host to its child manager, whose state bundle the restorer writes into. restore copies
 * saved entries over the current state: a saved key replaces the current value, and other keys
 * stay as they are.
 */
package fragments

import android.os.Bundle

/** Hosts child screens; [pendingState] is the saved state still to be restored into them. */
class ChildHostFragment(var pendingState: Bundle?) {
    val childManager = ChildManager()
}

class ChildManager {
    /** The children's current state. */
    val state = Bundle()
    val stateRestorer = StateRestorer(state)
}

class StateRestorer(private val into: Bundle) {
    /** Puts the saved entries back; nothing to restore when [saved] is null. */
    fun restore(saved: Bundle?) {
        if (saved != null) into.putAll(saved)
    }
}
