/*
 * Constructing a registration adds it to its owner's set, so the owner knows each one from its
 * creation. removed starts false, and the set keeps insertion order.
 */
package state

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver

/** An [observer] of [source] that [owner] keeps until it is removed. */
class ObserverRegistration(val owner: Owner, val source: Lifecycle?, val observer: LifecycleObserver) {
    var removed = false

    init {
        owner.registrations.add(this)
    }

    class Owner {
        val registrations = LinkedHashSet<ObserverRegistration>()
    }
}
