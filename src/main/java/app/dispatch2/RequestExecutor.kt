/*
 * Declares the callbacks for running a pending request by its id: an executor that receives the
 * listener and the reply to use for that request.
 */
package app.dispatch2

/** The caller's executor of pending requests. */
fun interface RequestExecutor {
    fun execute(id: Int, listener: RequestListener, reply: RequestReply)
}

/** The caller's listener of a request. */
interface RequestListener

/** The caller's reply to a request. */
interface RequestReply
