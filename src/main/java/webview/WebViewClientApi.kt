/*
 * Forwards WebViewClient callbacks to the Dart side. Each public method names its callback and
 * passes the client, the view and the callback's two arguments, in that order, to send. send posts
 * them as one list on a channel of their own for each method, and ReplyHandler turns the answer
 * into the callback's Result.
 */
package webview

import android.net.http.SslError
import android.os.Message
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import channel.MessageChannel
import collect.Lists

/** Sends a WebViewClient's callbacks, with their arguments, to the Dart side. */
class WebViewClientApi(val registrar: ProxyRegistrar) {
    fun onFormResubmission(client: WebViewClient, view: WebView, dontResend: Message, resend: Message, callback: ApiCallback) =
        send("onFormResubmission", callback, client, view, dontResend, resend)

    fun onReceivedSslError(client: WebViewClient, view: WebView, handler: SslErrorHandler, error: SslError, callback: ApiCallback) =
        send("onReceivedSslError", callback, client, view, handler, error)

    fun onReceivedHttpError(client: WebViewClient, view: WebView, request: WebResourceRequest,
                            response: WebResourceResponse, callback: ApiCallback) =
        send("onReceivedHttpError", callback, client, view, request, response)

    private fun send(method: String, callback: ApiCallback, vararg args: Any?) {
        // The channel name is the fixed prefix plus the method, e.g. the prefix followed by
        // onReceivedHttpError; the Dart side must listen on exactly this name.
        val name = "dev.flutter.pigeon.webview_flutter_android.WebViewClient.$method"
        // A new channel object is made per call, but it shares the registrar's messenger and
        // codec. Because of that, the same client and view keep the same ids across calls.
        MessageChannel(registrar.binaryMessenger, name, registrar.getCodec()).send(Lists.of(*args), ReplyHandler(callback, name, 0))
    }
}
