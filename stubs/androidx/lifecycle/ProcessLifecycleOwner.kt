// Stand-in for the process lifecycle owner of androidx.lifecycle, whose counts and flags the library keeps private
// (started and resumed counts, pause and stop sent, and its lifecycle registry).
package androidx.lifecycle

import java.util.concurrent.CopyOnWriteArrayList

class ProcessLifecycleOwner : LifecycleOwner {
    /** Started activities. */
    var startedCounter = 0
    /** Resumed activities. */
    var resumedCounter = 0
    /** ON_PAUSE sent. */
    var pauseSent = false
    /** ON_STOP sent. */
    var stopSent = false
    val registry = Registry(this)

    override val lifecycle: Lifecycle get() = registry

    class Registry(private val owner: LifecycleOwner) : Lifecycle() {
        private val observers = CopyOnWriteArrayList<LifecycleObserver>()
        private var state = State.INITIALIZED

        override val currentState: State get() = state

        override fun addObserver(observer: LifecycleObserver) {
            // Only stores the observer, whereas LifecycleRegistry also sends a new observer the
            // events that bring it up to the current state.
            observers.add(observer)
        }

        override fun removeObserver(observer: LifecycleObserver) {
            observers.remove(observer)
        }

        /** Moves to [event]'s state and tells the observers. */
        fun handleLifecycleEvent(event: Event) {
            state = event.targetState
            for (observer in observers) (observer as? LifecycleEventObserver)?.onStateChanged(owner, event)
        }
    }
}
