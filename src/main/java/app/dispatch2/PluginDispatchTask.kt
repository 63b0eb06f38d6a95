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
     * Each kind reads the four fields as different types, so a task built with arguments that
     * don't match its kind fails here with ClassCastException.
     */
    override fun run() {
        when (kind) {
            0 -> {
                val req = payload as PendingRequest
                val reply = callback as RequestReply
                val external = target as RequestExecutor
                val listener = extra as RequestListener
                external.execute(req.id, listener, reply)
            }

            1 -> {
                val jsonObject = payload as JSONObject
                val buttonText = target as String
                val instance = extra as ClickEventListener
                val eventName = callback as String
                // Once CrashShield has blocked ClickEventListener, prediction is skipped entirely.
                if (CrashShield.isObjectCrashing(ClickEventListener::class.java)) return
                try {
                    // The inner catch silently drops ordinary exceptions. Only Errors and other
                    // non-Exception throwables reach the outer catch and are reported to
                    // CrashShield.
                    try {
                        val appName = AppInfo.getAppName(SdkConfig.getApplicationContext()).lowercase(
                            Locale.getDefault())
                        val processedMappingJson = FeatureExtractor.getDenseFeatures(jsonObject, appName)
                        val textFeature = FeatureExtractor.getTextFeature(buttonText, instance.screenName, appName)
                        // Without dense features there is nothing to predict, so the click is
                        // ignored and the text feature computed above is discarded.
                        if (processedMappingJson == null) return
                        val dense = arrayOf(processedMappingJson)
                        val text = arrayOf(textFeature)
                        // Both inputs are single-row arrays, so only index 0 of the result is
                        // read.
                        val predictionResult = ModelRunner.predict(ModelTask.MTML_APP_EVENT_PREDICTION, dense, text)
                        if (predictionResult == null) return
                        val predictedEvent = predictionResult[0]
                        PredictionCache.record(eventName, predictedEvent)
                        // An "other" prediction is still cached for the event name but triggers no
                        // further processing.
                        if (predictedEvent != "other") {
                            PredictedEventProcessor.process(predictedEvent, buttonText, processedMappingJson)
                        }
                    } catch (_: Exception) {}
                } catch (e: Throwable) {
                    CrashShield.handleThrowable(ClickEventListener::class.java, e)
                }
            }

            2 -> {
                val prox = payload as EventScheduler
                val log = callback as TransportEvent
                val algo = target as TransportContext
                val runnable = extra as ScheduleCallback
                try {
                    // An unknown backend name is not thrown; it is reported through the callback
                    // as IllegalArgumentException.
                    val backend = prox.backendRegistry.get(algo.backendName)
                    if (backend == null) {
                        val msg = "Transport backend '${algo.backendName}' is not registered"
                        EventScheduler.LOGGER.warning(msg)
                        runnable.onScheduled(IllegalArgumentException(msg))
                    } else {
                        val fromBackend = backend.decorate(log)
                        prox.eventStore.runGuarded(SchedulerTask(prox, algo, fromBackend, 0))
                        // A null argument tells the callback that scheduling succeeded.
                        runnable.onScheduled(null)
                    }
                } catch (e: Exception) {
                    // Failures from decorating or storing also go to the callback, so every
                    // outcome reaches the caller through onScheduled.
                    EventScheduler.LOGGER.warning("Error scheduling event ${e.message}")
                    runnable.onScheduled(e)
                }
            }

            3 -> {
                val sharedPrefsBundle = payload as MetadataBundle
                val label = target as String
                val extended = extra as Map<*, *>
                val customKeys = callback as List<*>
                // The user id is written only when the reference holds a value; the mark is not
                // consulted.
                if (sharedPrefsBundle.userId.reference != null) {
                    sharedPrefsBundle.store.writeUserId(label, sharedPrefsBundle.userId.reference as String)
                }
                // An empty map skips the store write altogether, and so does an empty list below.
                if (!extended.isEmpty()) {
                    sharedPrefsBundle.store.writeKeys(label, extended, false)
                }
                if (!customKeys.isEmpty()) {
                    sharedPrefsBundle.store.writeEntries(label, customKeys)
                }
            }

            4 -> {
                val camController = payload as MethodDispatcher
                val authSig = target as String
                val sessionId = extra as String
                (camController.delegate as MethodDispatcher).send(authSig, sessionId, callback)
            }

            5 -> {
                val fbInstance = payload as CorePlugin
                val appName = extra as String
                val options = target as AppOptionsMessage
                val bucket = callback as CompletionSource
                try {
                    // Both checks throw before any app is created, and the exception reaches the
                    // caller through bucket.
                    Checks.requireNotEmpty("ApiKey must be set.", options.apiKey)
                    Checks.requireNotEmpty("ApplicationId must be set.", options.appId)
                    val params = AppOptions(options.appId, options.apiKey, options.databaseUrl, options.trackingId,
                        options.messagingSenderId, options.storageBucket, options.projectId)
                    try {
                        // Looper.prepare throws if this thread already has a Looper. That is
                        // ignored so the task can also run on a thread that was prepared earlier.
                        Looper.prepare()
                    } catch (_: Exception) {}
                    // The custom auth domain is registered under the app name before the app is
                    // initialized.
                    options.authDomain?.let { CorePlugin.customAuthDomains[appName] = it }
                    val core = CoreApp.initializeApp(fbInstance.context, params, appName)
                    val coreTask = CompletionSource()
                    FlutterFirebasePlugin.cachedThreadPool.execute(BackgroundTask(fbInstance, core, coreTask, 16))
                    // Blocks this thread until the background task completes coreTask. Its result
                    // or failure is then passed on to bucket.
                    bucket.setResult(TaskWaiter.await(coreTask.task) as InitializeResponse)
                } catch (e: Exception) {
                    bucket.setException(e)
                }
            }

            6 -> {
                // Kinds 6 to 9 forward CompatWebViewClient callbacks to its api. Kinds 10 to 12
                // and the else branch do the same for PlatformWebViewClient.
                val wc = payload as CompatWebViewClient
                val cb = callback as Message
                wc.api.onFormResubmission(wc, target as WebView, extra as Message, cb, ApiCallback(10))
            }

            7 -> {
                val wc = payload as CompatWebViewClient
                val ch = callback as SslError
                wc.api.onReceivedSslError(wc, target as WebView, extra as SslErrorHandler, ch, ApiCallback(16))
            }

            8 -> {
                val wc = payload as CompatWebViewClient
                val rr = extra as WebResourceRequest
                val view = target as WebView
                val error = callback as ResourceErrorCompat
                val replyCallback = ApiCallback(12)
                val registrar = wc.api.registrar
                val messenger = registrar.binaryMessenger
                val codec = registrar.getCodec()
                // The channel name must match the one the Flutter side listens on. The same name
                // is also passed to ReplyHandler.
                MessageChannel(messenger,
                    "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedRequestErrorCompat", codec)
                    .send(Lists.of(wc, view, rr, error),
                        ReplyHandler(replyCallback,
                            "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedRequestErrorCompat", 9))
            }

            9 -> {
                val wc = payload as CompatWebViewClient
                val rr = extra as WebResourceRequest
                wc.api.onReceivedHttpError(wc, target as WebView, rr, callback as WebResourceResponse, ApiCallback(17))
            }

            10 -> {
                val r = payload as PlatformWebViewClient
                val rre = callback as WebResourceError
                val rr = extra as WebResourceRequest
                val view = target as WebView
                val replyCallback = ClientCallback(4)
                val registrar = r.api.registrar
                val messenger = registrar.binaryMessenger
                val codec = registrar.getCodec()
                // The channel name differs from the Compat variant above, and each must match its
                // Flutter-side listener.
                MessageChannel(messenger,
                    "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedRequestError", codec)
                    .send(Lists.of(r, view, rr, rre),
                        ReplyHandler(replyCallback,
                            "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedRequestError", 12))
            }

            11 -> {
                val r = payload as PlatformWebViewClient
                val rr = extra as WebResourceRequest
                r.api.onReceivedHttpError(r, target as WebView, rr, callback as WebResourceResponse, ApiCallback(26))
            }

            12 -> {
                val r = payload as PlatformWebViewClient
                val cb = callback as Message
                r.api.onFormResubmission(r, target as WebView, extra as Message, cb, ClientCallback(1))
            }

            else -> {
                val r = payload as PlatformWebViewClient
                val ch = callback as SslError
                r.api.onReceivedSslError(r, target as WebView, extra as SslErrorHandler, ch, ClientCallback(5))
            }
        }
    }
}
