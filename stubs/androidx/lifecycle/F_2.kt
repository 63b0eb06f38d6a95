// Stand-in for the process lifecycle owner of androidx.lifecycle as the host app's shrunk build names it
// (started and resumed counts, pause and stop sent, and its lifecycle registry).
package androidx.lifecycle

import java.util.concurrent.CopyOnWriteArrayList

typealias k_2 = Lifecycle.Event

class F_2 : LifecycleOwner {
    /** Started activities. */
    var x = 0
    /** Resumed activities. */
    var y = 0
    /** ON_PAUSE sent. */
    var z = false
    /** ON_STOP sent. */
    var A = false
    val C = Registry(this)

    override val lifecycle: Lifecycle get() = C

    class Registry(private val owner: LifecycleOwner) : Lifecycle() {
        private val observers = CopyOnWriteArrayList<LifecycleObserver>()
        private var state = State.INITIALIZED

        override val currentState: State get() = state

        override fun addObserver(observer: LifecycleObserver) {
            observers.add(observer)
        }

        override fun removeObserver(observer: LifecycleObserver) {
            observers.remove(observer)
        }

        /** Moves to [event]'s state and tells the observers. */
        fun e(event: Event) {
            state = event.targetState
            for (observer in observers) (observer as? LifecycleEventObserver)?.onStateChanged(owner, event)
        }
    }
}
