/*
 * Pairs a session's store with an atomic key map that starts empty and unmarked, plus a slot for a
 * write already asked for.
 */
package state

import metadata.MetadataStore
import persistence.KeyMap
import java.util.concurrent.atomic.AtomicMarkableReference
import java.util.concurrent.atomic.AtomicReference

/** The custom keys of [store]'s session; marked [keys] are still to be written. */
class KeyStateHolder(val store: MetadataStore, val isInternal: Boolean) {
    /** A write already asked for, if any. */
    val pending = AtomicReference<Any?>(null)
    val keys = AtomicMarkableReference<KeyMap?>(KeyMap(), false)
}
