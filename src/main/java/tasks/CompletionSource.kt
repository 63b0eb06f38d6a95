/*
 * Only the first setResult or setException takes effect. Each returns whether it was the call that
 * completed the task.
 */
package tasks

import java.util.concurrent.CompletableFuture

/** Completes its [task] once, with a result or an exception. */
class CompletionSource {
    val task = CompletableFuture<Any?>()

    fun setResult(result: Any?) = task.complete(result)

    fun setException(e: Exception) = task.completeExceptionally(e)
}
