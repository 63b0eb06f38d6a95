/*
 * Runs one deferred call whose four untyped slots are cast to the types that kind expects, then
 * forwarded to the matching service. The kinds cover request execution, click-event prediction,
 * transport event scheduling, session metadata writes, method dispatch, core app initialization,
 * and WebView client callbacks relayed to the Dart side. The same slot holds different types per
 * kind: target is a String in kinds 1 and 4 but a WebView in kinds 6 to 13. A slot that does not
 * match its kind fails with ClassCastException when run() starts that kind.
 */
package app.dispatch2

import android.net.http.SslError
import android.os.Looper
import android.os.Message
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView

import appcore.AppOptions
import appcore.CoreApp
import background.BackgroundTask
import blocking.TaskWaiter
import callback.ScheduleCallback
import channel.MessageChannel
import channels.MethodDispatcher
import collect.Lists
import common.Checks
import compat.ResourceErrorCompat
import coreplugin.AppOptionsMessage
import coreplugin.CorePlugin
import coreplugin.InitializeResponse
import safety.CrashShield
import metadata.MetadataBundle
import ml.ModelRunner
import ml.ModelTask
import ml.PredictedEventProcessor
import scheduling.EventScheduler
import scheduling.SchedulerTask
import sdk.SdkConfig
import suggestions.ClickEventListener
import suggestions.FeatureExtractor
import suggestions.PredictionCache
import tasks.CompletionSource
import transport.TransportContext
import transport.TransportEvent
import utils.AppInfo

import io.flutter.plugins.firebase.core.FlutterFirebasePlugin

import java.util.Locale

import org.json.JSONObject

import webview.ApiCallback
import webview.ClientCallback
import webview.CompatWebViewClient
import webview.PlatformWebViewClient
import webview.ReplyHandler

// Deferred call whose arguments are interpreted according to kind.
class PluginDispatchTask(
    val payload: Any?,
    val target: Any?,
    val extra: Any?,
    val callback: Any?,
    val kind: Int
) : Runnable {

    /**
     * Any kind above 12, and any negative kind, falls to the else branch and is treated as an SSL
     * error for a PlatformWebViewClient.
     */
    override fun run() {
        when (kind) {
            0 -> {
                val req = payload as PendingRequest
                val reply = callback as RequestReply
                val executor = target as RequestExecutor
                val listener = extra as RequestListener
                // Only the request's id is forwarded, together with the listener and the reply
                // object.
                executor.execute(req.id, listener, reply)
            }

            1 -> {
                val jsonObject = payload as JSONObject
                val buttonText = target as String
                val instance = extra as ClickEventListener
                val eventName = callback as String
                // Returns without doing any work while CrashShield reports ClickEventListener as
                // crashing.
                if (CrashShield.isObjectCrashing(ClickEventListener::class.java)) return
                // The inner catch swallows ordinary exceptions. Only other Throwables, such as
                // Errors, reach the outer catch and are reported to CrashShield.
                try {
                    try {
                        // The lowercased app name feeds both the dense and the text features, so
                        // the two are built from the same value.
                        val appName = AppInfo.getAppName(SdkConfig.getApplicationContext()).lowercase(
                            Locale.getDefault())
                        val processedMappingJson = FeatureExtractor.getDenseFeatures(jsonObject, appName)
                        val textFeature = FeatureExtractor.getTextFeature(buttonText, instance.screenName, appName)
                        // The text feature is already computed, but null dense features end the
                        // task before any prediction is recorded.
                        if (processedMappingJson == null) return
                        val dense = arrayOf(processedMappingJson)
                        val text = arrayOf(textFeature)
                        // Each input array holds exactly one row, so index 0 of the result is the
                        // prediction for this single click.
                        val predictionResult = ModelRunner.predict(ModelTask.MTML_APP_EVENT_PREDICTION, dense, text)
                        if (predictionResult == null) return
                        val predictedEvent = predictionResult[0]
                        // The cache records every prediction, including "other". Only predictions
                        // other than "other" are processed further.
                        PredictionCache.record(eventName, predictedEvent)
                        if (predictedEvent != "other") {
                            PredictedEventProcessor.process(predictedEvent, buttonText, processedMappingJson)
                        }
                    } catch (_: Exception) {}
                } catch (e: Throwable) {
                    CrashShield.handleThrowable(ClickEventListener::class.java, e)
                }
            }

            2 -> {
                val scheduler = payload as EventScheduler
                val event = callback as TransportEvent
                val transportContext = target as TransportContext
                val scheduleCallback = extra as ScheduleCallback
                try {
                    // A lookup by backend name that returns null means no backend is registered
                    // under that name.
                    val backend = scheduler.backendRegistry.get(transportContext.backendName)
                    if (backend == null) {
                        val msg = "Transport backend '${transportContext.backendName}' is not registered"
                        EventScheduler.LOGGER.warning(msg)
                        // The failure is reported to the callback as an exception value and is not
                        // thrown.
                        scheduleCallback.onScheduled(IllegalArgumentException(msg))
                    } else {
                        val fromBackend = backend.decorate(event)
                        // The backend decorates the event before the scheduler task is built from
                        // it, and the store runs that task through runGuarded.
                        scheduler.eventStore.runGuarded(SchedulerTask(scheduler, transportContext, fromBackend, 0))
                        scheduleCallback.onScheduled(null)
                    }
                } catch (e: Exception) {
                    // A failure during lookup, decoration or storing is logged and passed to the
                    // callback instead of propagating.
                    EventScheduler.LOGGER.warning("Error scheduling event ${e.message}")
                    scheduleCallback.onScheduled(e)
                }
            }

            3 -> {
                val bundle = payload as MetadataBundle
                val sessionId = target as String
                val keys = extra as Map<*, *>
                val customKeys = callback as List<*>
                // The user id is written only when the reference is non-null, and it is cast to
                // String at that point.
                if (bundle.userId.reference != null) {
                    bundle.store.writeUserId(sessionId, bundle.userId.reference as String)
                }
                // An empty key map or an empty custom-key list skips its write. All three writes
                // use the same session id.
                if (!keys.isEmpty()) {
                    bundle.store.writeKeys(sessionId, keys, false)
                }
                if (!customKeys.isEmpty()) {
                    bundle.store.writeEntries(sessionId, customKeys)
                }
            }

            4 -> {
                // The untyped callback slot is sent as the payload. The call goes to the
                // dispatcher's delegate, not to the dispatcher itself.
                val dispatcher = payload as MethodDispatcher
                val method = target as String
                val id = extra as String
                (dispatcher.delegate as MethodDispatcher).send(method, id, callback)
            }

            5 -> {
                // In this kind, target holds the options and extra holds the app name.
                val fbInstance = payload as CorePlugin
                val appName = extra as String
                val options = target as AppOptionsMessage
                val completion = callback as CompletionSource
                try {
                    // Both checks throw before any app is created, and the exception reaches the
                    // caller through completion.
                    Checks.requireNotEmpty("ApiKey must be set.", options.apiKey)
                    Checks.requireNotEmpty("ApplicationId must be set.", options.appId)
                    val params = AppOptions(options.appId, options.apiKey, options.databaseUrl, options.trackingId,
                        options.messagingSenderId, options.storageBucket, options.projectId)
                    try {
                        // Looper.prepare throws if the thread already has a Looper. Swallowing
                        // that exception lets initialization go on in either case.
                        Looper.prepare()
                    } catch (_: Exception) {}
                    // A custom auth domain is stored under the app name only when the options
                    // carry one.
                    options.authDomain?.let { CorePlugin.customAuthDomains[appName] = it }
                    val core = CoreApp.initializeApp(fbInstance.context, params, appName)
                    val coreTask = CompletionSource()
                    // The background task completes coreTask, which the wait below depends on.
                    FlutterFirebasePlugin.cachedThreadPool.execute(BackgroundTask(fbInstance, core, coreTask, 16))
                    // Blocks this thread until the background task completes coreTask. Its result
                    // or failure is then passed on to completion.
                    completion.setResult(TaskWaiter.await(coreTask.task) as InitializeResponse)
                } catch (e: Exception) {
                    // Failed checks, failed initialization and a failed wait all end here and fail
                    // the completion.
                    completion.setException(e)
                }
            }

            6 -> {
                // Kinds 6 to 9 serve CompatWebViewClient. Kinds 10 to 13 mirror them for
                // PlatformWebViewClient: form resubmission 6 and 12, SSL error 7 and else, request
                // error 8 and 10, HTTP error 9 and 11.
                val client = payload as CompatWebViewClient
                val resend = callback as Message
                // The message in extra is passed ahead of the resend message taken from callback.
                client.api.onFormResubmission(client, target as WebView, extra as Message, resend, ApiCallback(10))
            }

            7 -> {
                val client = payload as CompatWebViewClient
                val sslError = callback as SslError
                // The target, extra and callback slots are forwarded as the view, the
                // SslErrorHandler and the SslError.
                client.api.onReceivedSslError(client, target as WebView, extra as SslErrorHandler, sslError, ApiCallback(16))
            }

            8 -> {
                val client = payload as CompatWebViewClient
                val request = extra as WebResourceRequest
                val view = target as WebView
                val error = callback as ResourceErrorCompat
                // This kind builds its own channel instead of calling a method on the api. The
                // channel and the ReplyHandler use the same channel name.
                val replyCallback = ApiCallback(12)
                val registrar = client.api.registrar
                val messenger = registrar.binaryMessenger
                val codec = registrar.getCodec()
                // The arguments go as one list in the order client, view, request, error.
                MessageChannel(messenger,
                    "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedRequestErrorCompat", codec)
                    .send(Lists.of(client, view, request, error),
                        ReplyHandler(replyCallback,
                            "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedRequestErrorCompat", 9))
            }

            9 -> {
                val client = payload as CompatWebViewClient
                val request = extra as WebResourceRequest
                client.api.onReceivedHttpError(client, target as WebView, request, callback as WebResourceResponse, ApiCallback(17))
            }

            10 -> {
                val client = payload as PlatformWebViewClient
                val error = callback as WebResourceError
                val request = extra as WebResourceRequest
                val view = target as WebView
                val replyCallback = ClientCallback(4)
                val registrar = client.api.registrar
                val messenger = registrar.binaryMessenger
                val codec = registrar.getCodec()
                // Same pattern as kind 8, but with a plain WebResourceError, the channel name
                // without the Compat suffix, and a ClientCallback.
                MessageChannel(messenger,
                    "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedRequestError", codec)
                    .send(Lists.of(client, view, request, error),
                        ReplyHandler(replyCallback,
                            "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedRequestError", 12))
            }

            11 -> {
                val client = payload as PlatformWebViewClient
                val request = extra as WebResourceRequest
                // Same call as kind 9, made for the platform client.
                client.api.onReceivedHttpError(client, target as WebView, request, callback as WebResourceResponse, ApiCallback(26))
            }

            12 -> {
                val client = payload as PlatformWebViewClient
                val resend = callback as Message
                // Same call as kind 6, but the reply goes to a ClientCallback instead of an
                // ApiCallback.
                client.api.onFormResubmission(client, target as WebView, extra as Message, resend, ClientCallback(1))
            }

            else -> {
                val client = payload as PlatformWebViewClient
                val sslError = callback as SslError
                // Same call as kind 7, with the reply going to a ClientCallback.
                client.api.onReceivedSslError(client, target as WebView, extra as SslErrorHandler, sslError, ClientCallback(5))
            }
        }
    }
}
