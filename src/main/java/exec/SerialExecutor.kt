/*
 * Wraps each task so that its end starts the next one. As a result, at most one task runs on the
 * backing executor at a time, even when a task throws.
 */
package exec

import java.util.concurrent.Executor

/** Runs submitted tasks on [backing] one after another, in the order they came. */
class SerialExecutor(private val backing: Executor) {
    private val tasks = ArrayDeque<Runnable>()
    private var active: Runnable? = null

    @Synchronized
    fun submit(task: Runnable) {
        tasks.addLast(Runnable {
            try {
                task.run()
            } finally {
                next()
            }
        })
        // Only an idle executor starts the queue. Otherwise the wrapper of the running task picks
        // this task up when it finishes.
        if (active == null) next()
    }

    @Synchronized
    private fun next() {
        active = tasks.removeFirstOrNull()
        active?.let(backing::execute)
    }
}
