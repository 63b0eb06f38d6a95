/*
 * Waits for a Future on the calling thread. An interrupted wait throws InterruptedException.
 */
package blocking

import java.util.concurrent.Future

object TaskWaiter {
    /** Blocks until [task] completes; its result, or ExecutionException with its failure. */
    @JvmStatic
    fun await(task: Future<*>): Any? = task.get()
}
