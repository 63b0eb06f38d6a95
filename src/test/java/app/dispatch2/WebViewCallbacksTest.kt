/*
 * Robolectric tests checking that each PluginDispatchTask kind from 6 upward makes a WebViewClient
 * subclass forward one callback through WebViewClientApi to a fake Dart side. The callback must
 * arrive on the right channel and with the right arguments. DartSide keeps one handler per channel
 * name, and a handler decodes the message with the registrar's codec and encodes its reply with
 * it. ApiCallback failures show up only as log lines under its tag, so the tests read ShadowLog to
 * tell success from failure.
 */
package app.dispatch2

import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Message
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import compat.ResourceErrorCompat
import dartside.DartSide
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import webview.CompatWebViewClient
import webview.PlatformWebViewClient
import webview.ProxyRegistrar
import webview.WebViewClientApi
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class WebViewCallbacksTest {
    private val dart = DartSide()
    private val registrar = ProxyRegistrar(dart)
    private val codec = registrar.getCodec()
    private val compat = CompatWebViewClient(WebViewClientApi(registrar))
    private val platform = PlatformWebViewClient(WebViewClientApi(registrar))
    private val view = WebView(RuntimeEnvironment.getApplication())
    /**
     * A dynamic proxy implements WebResourceRequest, with every method returning null.
     */
    private val request = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, _, _ -> null }
    private val response = WebResourceResponse("text/html", "utf-8", null)
    /**
     * An untrusted-certificate SSL error with no certificate object.
     */
    private val sslError = SslError(SslError.SSL_UNTRUSTED, null as SslCertificate?, "https://example.com")
    /**
     * Overrides the code and description so the error has fixed values.
     */
    private val webError = object : WebResourceError() {
        override fun getErrorCode() = -2
        override fun getDescription() = "host lookup"
    }
    private val channelPrefix = "dev.flutter.pigeon.webview_flutter_android.WebViewClient."

    private fun failures() = ShadowLog.getLogsForTag("ApiCallback").map { it.msg }

    /** Runs [kind]; the Dart side must get the task's four objects on [method]'s channel, and its empty reply is a success. */
    private fun reachesDart(kind: Int, method: String, client: WebViewClient, extra: Any, last: Any) {
        var received: Any? = null
        // The handler records the decoded message and replies with an empty list, which
        // ReplyHandler treats as success.
        dart.handlers[channelPrefix + method] = { received = codec.decode(it); codec.encode(emptyList<Any>()) }
        PluginDispatchTask(client, view, extra, last, kind).run()
        // The expected value also goes through encode and decode, because objects become ids and
        // numbers come back as org.json parsed them. The same registrar encoded both, so each
        // object maps to the same id.
        assertEquals(codec.decode(codec.encode(listOf(client, view, extra, last))), received)
        assertTrue(failures().isEmpty())
    }

    @Test
    fun kind6FormResubmission() = reachesDart(6, "onFormResubmission", compat, Message.obtain(), Message.obtain())

    @Test
    fun kind7SslError() = reachesDart(7, "onReceivedSslError", compat, SslErrorHandler(), sslError)

    @Test
    fun kind8RequestErrorCompat() =
        reachesDart(8, "onReceivedRequestErrorCompat", compat, request, ResourceErrorCompat(-2, "host lookup"))

    @Test
    fun kind9HttpError() = reachesDart(9, "onReceivedHttpError", compat, request, response)

    @Test
    fun kind10RequestError() = reachesDart(10, "onReceivedRequestError", platform, request, webError)

    @Test
    fun kind11HttpError() = reachesDart(11, "onReceivedHttpError", platform, request, response)

    @Test
    fun kind12FormResubmission() = reachesDart(12, "onFormResubmission", platform, Message.obtain(), Message.obtain())

    /**
     * 13 is past every listed kind and still reaches the platform client's SSL error.
     */
    @Test
    fun otherKindsSslError() = reachesDart(13, "onReceivedSslError", platform, SslErrorHandler(), sslError)

    @Test
    fun aChannelWithoutListenerIsAChannelError() {
        // No handler is registered, so the reply is not a list and ReplyHandler builds a
        // channel-error naming the full channel.
        PluginDispatchTask(compat, view, request, response, 9).run()
        assertEquals(listOf("Callback 17 failed: Unable to establish connection on channel: " +
            "'${channelPrefix}onReceivedHttpError'."), failures())
    }

    @Test
    fun aDartSideErrorReachesTheCallback() {
        // Replies with a three-item list of code, message and details, so ReplyHandler builds a
        // DartError, and its message is what gets logged.
        dart.handlers[channelPrefix + "onReceivedRequestError"] = { codec.encode(listOf("bad-args", "no such view", null)) }
        PluginDispatchTask(platform, view, request, webError, 10).run()
        assertEquals(listOf("Callback 4 failed: no such view"), failures())
    }
}
