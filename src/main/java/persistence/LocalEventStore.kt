/*
 * A plain HashMap groups events by context. runGuarded locks on the store itself, so tasks passed
 * through it never overlap.
 */
package persistence

import transport.TransportContext
import transport.TransportEvent

/** The stored events of each context; change them only through [runGuarded]. */
class LocalEventStore {
    val events = HashMap<TransportContext, MutableList<TransportEvent>>()

    /** Runs [task] under the store's lock. */
    fun runGuarded(task: Runnable) = synchronized(this) { task.run() }
}
