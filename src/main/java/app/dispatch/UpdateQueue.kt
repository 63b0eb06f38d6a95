/*
 * Keeps runnables in a first-in, first-out deque. drain runs them on the caller's thread, and an
 * update that throws stops the loop with the later ones still queued.
 */
package app.dispatch

/** Pending updates, run in order by [drain]. */
class UpdateQueue(vararg updates: Runnable) {
    val pending = ArrayDeque(updates.toList())

    companion object {
        /** Runs and removes each pending update, oldest first. */
        @JvmStatic
        fun drain(queue: UpdateQueue) {
            while (queue.pending.isNotEmpty()) queue.pending.removeFirst().run()
        }
    }
}
