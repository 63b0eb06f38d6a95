/*
 * Turns the Dart side's reply into a Result for an ApiCallback. A list of two or more items is an
 * error. Any other list is a success. Anything that is not a list becomes a channel-error that
 * names the channel.
 */
package webview

import channel.MessageChannel

/** Turns the Dart side's reply on [channel] into a result for [callback]. */
class ReplyHandler(val callback: ApiCallback, val channel: String, val kind: Int) : MessageChannel.Reply {
    override fun reply(message: Any?) {
        // The size check must come before the plain-list case. For example, ["bad-args", "no such
        // view", null] fails with code bad-args and message no such view, while an empty list
        // succeeds.
        callback(when {
            // A longer list is the Dart side's error: code, message, details.
            message is List<*> && message.size > 1 ->
                Result.failure(DartError(message[0].toString(), message[1] as String?, message.getOrNull(2)))
            // A one-item list also counts as success, and its item is dropped.
            message is List<*> -> Result.success(Unit)
            else -> Result.failure(DartError("channel-error", "Unable to establish connection on channel: '$channel'.", ""))
        })
    }
}

/** An error the Dart side answered, or the channel's own. */
class DartError(val code: String, message: String?, val details: Any?) : RuntimeException(message)
