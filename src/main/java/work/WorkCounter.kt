/*
 * A CompletableFuture of Unit that also carries a mutable remaining count, with shorthand methods
 * to complete or fail it; finished mirrors isDone.
 */
package work

import java.util.concurrent.CompletableFuture

/** Counts down [remaining] pieces of work; done once, on success or failure. */
class WorkCounter(var remaining: Long) : CompletableFuture<Unit>() {
    val lock = Any()
    val finished get() = isDone

    fun complete() = complete(Unit)

    fun fail(e: Throwable) = completeExceptionally(e)
}
