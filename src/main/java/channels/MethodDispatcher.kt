/*
 * send walks the delegate chain to its end, so only the last dispatcher's handler is called. A
 * last dispatcher with a null handler drops the call.
 */
package channels

/** A chain of dispatchers: each hands a call to its [delegate], the last one to its [handler]. */
class MethodDispatcher(val delegate: MethodDispatcher?, val handler: Handler?) {
    fun interface Handler {
        fun onMethodCall(method: String, id: String, args: Any?)
    }

    fun send(method: String, id: String, args: Any?) {
        if (delegate != null) delegate.send(method, id, args) else handler?.onMethodCall(method, id, args)
    }
}
