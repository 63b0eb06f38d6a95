/*
 * Runs one of many unrelated jobs on a single target object, chosen by an integer index, so that
 * one Runnable type can be posted to handlers and executors for all of them. The job does nothing
 * until run() is called, which casts the target to the type that job expects. Most jobs are a
 * short cast and call. The largest job turns a queued app-event request into conversion events,
 * adds them to a shared bounded queue in CapiSender, and posts one batch of up to 10 over HTTP,
 * reporting the outcome to BatchResultHandler. Several jobs run inside CrashShield, which skips a
 * class already marked as crashing and reports anything it throws.
 */
package app.dispatch

import android.os.Bundle
import android.util.Log
import android.view.View

import appevents.EventFlusher
import appevents.UserDataStorage

import capi.BatchResultHandler
import capi.CapiSender
import capi.CapiTransformer
import capi.CustomEventField
import capi.CustomSection
import capi.EventType
import capi.OtherField
import capi.TopLevelField

import com.adjust.sdk.ActivityHandler

import core.ApiRequest
import core.LogCategory

import fragments.ChildHostFragment
import fragments.ViewVisibility

import logging.Logger

import metadata.MetadataStore

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import persistence.KeyMap

import safety.CrashShield

import shared.Outlines

import support.JsonUtils

import timing.SessionTimer

import views.ViewUtils

import indexing.ViewScanner

import privacy.SensitiveViews

import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.util.Collections

/**
 * Runnable that performs one of several small jobs on [target]; [kind] selects the job.
 */
class DispatchTask(

    /** The object the selected job works on. */
    @JvmField val target: Any?,

    /** Index of the job to run. */
    @JvmField val kind: Int

) : Runnable {

    /**
     * The target is cast to a different type in each branch, so a target that does not match its
     * kind throws ClassCastException from run().
     */
    @Suppress("UNCHECKED_CAST")
    override fun run() {
        // Kinds 3 and 4 have no branch of their own, so they fall into the final else together
        // with any unlisted value, negative or 29 and above.
        when (kind) {
            0  -> (target as MenuActivity).invalidateOptionsMenu()

            // The holder's task runs at most once: after it runs, the field is cleared, so a
            // second run of the same DispatchTask finds null and does nothing.
            1  -> {
                val runnableTarget = target as RunnableHolder
                val task = runnableTarget.target
                if (task != null) {
                    task.run()
                    // The field is cleared only after the task returns, so if run() throws, the
                    // task stays in place and a later run calls it again.
                    runnableTarget.target = null
                }
            }

            2  -> UpdateQueue.drain(target as UpdateQueue)

            5  -> {
                val transitioningViews = target as ArrayList<*>
                ViewVisibility.apply(View.INVISIBLE, transitioningViews)
            }

            6  -> {
                val fragment = target as ChildHostFragment
                // The saved state is restored into the child manager and then dropped, so the same
                // state is not restored a second time.
                fragment.childManager.stateRestorer.restore(fragment.pendingState)
                fragment.pendingState = null
            }

            7  -> {
                val processLifecycleOwner = target as androidx.lifecycle.ProcessLifecycleOwner
                // ON_PAUSE goes out only when no component is resumed. pauseSent is set first
                // because the ON_STOP check below needs it, so with both counters at 0 a single
                // run sends ON_PAUSE and then ON_STOP, in that order.
                if (processLifecycleOwner.resumedCounter == 0) {
                    processLifecycleOwner.pauseSent = true
                    processLifecycleOwner.registry.handleLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_PAUSE)
                }
                // ON_STOP needs both zero started components and a pause already sent, so a stop
                // is never dispatched without a pause before it.
                if (processLifecycleOwner.startedCounter == 0 && processLifecycleOwner.pauseSent) {
                    processLifecycleOwner.registry.handleLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_STOP)
                    processLifecycleOwner.stopSent = true
                }
            }

            8  -> {
                Outlines.check(target)
                throw NullPointerException()
            }

            9  -> {
                val session = target as rendering.RenderSession
                val frame = session.currentFrame()
                session.schedule(frame, 1028, rendering.FrameTask(frame, 1))
                session.invalidator.invalidate()
            }

            10 -> {
                val timer = target as SessionTimer
                // The limit is 300000 ms, which is five minutes. An elapsed time of 300000 expires
                // the owner's state and resets the timer to 0, while 299999 leaves both unchanged.
                if (timer.elapsedMillis >= 300000L) {
                    timer.owner.state.expired = true
                    timer.elapsedMillis = 0L
                }
            }

            11 -> {
                val observer = target as state.ObserverRegistration
                // The removed flag makes a second run a no-op, so the observer is not removed from
                // the lifecycle twice and is not dropped from the owner's list twice.
                if (!observer.removed) {
                    val lifecycle = observer.source
                    // A registration with no lifecycle source is still taken out of the owner's
                    // list and marked removed.
                    if (lifecycle != null) {
                        lifecycle.removeObserver(observer.observer)
                    }
                    observer.owner.registrations.remove(observer)
                    observer.removed = true
                }
            }

            12 -> (target as state.Completer).complete(null)

            13 -> {
                val counter = target as work.WorkCounter
                // The decrement and the check happen under the counter's lock, so two concurrent
                // runs cannot both see the same remaining value.
                synchronized(counter.lock) {
                    if (!counter.finished) {
                        val remaining = counter.remaining - 1L
                        counter.remaining = remaining
                        // A remaining count of 1 drops to 0 and completes the counter. If it was
                        // already 0 and the counter is not finished, it drops to -1 and fails the
                        // counter with IllegalStateException instead.
                        if (remaining <= 0L) {
                            if (remaining < 0L) counter.fail(IllegalStateException())
                            else counter.complete()
                        }
                    }
                }
            }

            14 -> {
                val latch = target as loading.LoadTracker
                // Unlike kind 13, this decrement takes no lock. A count of 1 becomes 0 and
                // notifies the listener, while a count of 0 becomes -1 and throws
                // IllegalStateException with the message "-1".
                val count = latch.pendingCount - 1
                latch.pendingCount = count
                if (count <= 0) {
                    if (count < 0) throw IllegalStateException(latch.pendingCount.toString())
                    latch.listener.onLoaded()
                }
            }

            15 -> {
                val callback = target as callbacks.ResultCallback
                // The callback always receives an empty result list.
                callback.accept(results.ResultList(emptyList()))
            }

            16 -> ActivityHandler.b(target as ActivityHandler?)

            17 -> {
                val reason = target as appevents.FlushReason
                if (!CrashShield.isObjectCrashing(EventFlusher::class.java)) {
                    try {
                        EventFlusher.flush(reason)
                    } catch (e: Throwable) {
                        CrashShield.handleThrowable(EventFlusher::class.java, e)
                    }
                }
            }

            18 -> {
                val userData = target as Bundle?
                if (!CrashShield.isObjectCrashing(UserDataStorage::class.java)) {
                    try {
                        // If the store has not been initialized, it logs a warning and initializes
                        // it synchronously, so the update below always runs against a loaded
                        // store.
                        if (!UserDataStorage.initialized.get()) {
                            Log.w("y", "initStore should have been called before calling setUserData")
                            UserDataStorage.initAndWait()
                        }
                        // Both hashed maps are written back as JSON after every update, so the
                        // stored preferences match the in-memory data.
                        UserDataStorage.updateUserData(userData)
                        UserDataStorage.writeToPreferences(
                            "com.facebook.appevents.UserDataStore.userData",
                            JsonUtils.mapToJson(UserDataStorage.hashedUserData)
                        )
                        UserDataStorage.writeToPreferences(
                            "com.facebook.appevents.UserDataStore.internalUserData",
                            JsonUtils.mapToJson(UserDataStorage.internalHashedUserData)
                        )
                    } catch (e: Throwable) {
                        CrashShield.handleThrowable(UserDataStorage::class.java, e)
                    }
                }
            }

            19 -> {
                val request = target as ApiRequest
                val graphPath = request.graphPath
                // The graph path must split into exactly two parts. For example, "123/activities"
                // gives two parts and goes on, while "activities" gives one part and only logs an
                // error.
                val componentsList = graphPath?.split("/")

                if (componentsList != null && componentsList.size == 2) {
                    // If the credentials were never set, reading them throws
                    // UninitializedPropertyAccessException. The job then logs the error and
                    // returns, so nothing is queued or sent.
                    val url = try {
                        CapiSender.credentials.baseUrl + "/capi/" + CapiSender.credentials.datasetId + "/events"
                    } catch (e: UninitializedPropertyAccessException) {
                        Logger.log(
                            LogCategory.DEVELOPER_ERRORS,
                            "CAPITransformerWebRequests",
                            "\n Credentials not initialized Error when logging: \n%s",
                            e
                        )
                        return
                    }

                    val jsonObject = request.graphObject
                    val eventsToTransform: List<Map<String, Any?>>? = if (jsonObject != null) {
                        val mutableMap = JsonUtils.jsonToMap(jsonObject).toMutableMap()
                        // The request tag is stored under custom_events, so the transform below
                        // reads the custom events from the tag and not from the graph object.
                        mutableMap["custom_events"] = request.tag as Any
                        val requestData = StringBuilder()
                        for (key in mutableMap.keys) {
                            requestData.append(key)
                            requestData.append(" : ")
                            requestData.append(mutableMap[key])
                            requestData.append(System.getProperty("line.separator"))
                        }
                        Logger.log(LogCategory.APP_EVENTS, "CAPITransformerWebRequests", "\nGraph Request data: \n\n%s \n\n", requestData)

                        val userData = LinkedHashMap<String, Any?>()
                        val customData = LinkedHashMap<String, Any?>()
                        val customEvents = ArrayList<Map<String, Any?>>()
                        val eventNameParameterMap = LinkedHashMap<String, Any?>()

                        // The event name picks the type. MOBILE_APP_INSTALL and CUSTOM_APP_EVENTS
                        // are handled, and any other name is OTHER, which produces no events and
                        // ends the job at the null check further down.
                        val eventName = mutableMap["event"] as String
                        val type = if (eventName == "MOBILE_APP_INSTALL") {
                            EventType.MOBILE_APP_INSTALL
                        } else if (eventName == "CUSTOM_APP_EVENTS") {
                            EventType.CUSTOM
                        } else {
                            EventType.OTHER
                        }

                        if (type != EventType.OTHER) {
                            for ((key, value) in mutableMap) {
                                // Keys that match a top-level field go to user_data or app_data
                                // according to the section of their mapping. A top-level field
                                // with no mapping is dropped.
                                val field = TopLevelField.values().firstOrNull { it.rawValue == key }
                                if (field != null) {
                                    val mapping = CapiTransformer.topLevelMapping[field]
                                    if (mapping != null) {
                                        // Section 0 holds user data, section 1 app data.
                                        val ordinal = mapping.section.ordinal
                                        if (ordinal != 0) {
                                            if (ordinal == 1) {
                                                val capiField = CapiTransformer.topLevelMapping[field]?.target
                                                if (capiField != null) {
                                                    customData[capiField.rawValue] = value
                                                }
                                            }
                                        } else if (field == TopLevelField.USER_DATA) {
                                            try {
                                                // The USER_DATA value is itself a JSON string, and
                                                // its entries are merged into user_data. If it
                                                // cannot be parsed, the error is logged and the
                                                // other fields still go through.
                                                userData.putAll(JsonUtils.jsonToMap(JSONObject(value as String)))
                                            } catch (je: JSONException) {
                                                Logger.log(
                                                    LogCategory.APP_EVENTS,
                                                    "AppEventsConversionsAPITransformer",
                                                    "\n transformEvents JSONException: \n%s\n%s",
                                                    value, je
                                                )
                                            }
                                        } else {
                                            val capiField = CapiTransformer.topLevelMapping[field]?.target
                                            if (capiField != null) {
                                                userData[capiField.rawValue] = value
                                            }
                                        }
                                    }
                                } else {
                                    val isCustomEvents = key == "custom_events"
                                    val isString = value is String
                                    // Any key other than a string custom_events on a CUSTOM event
                                    // is kept only if it names an OtherField. It is copied
                                    // unchanged to the top level of every outgoing event.
                                    if (type != EventType.CUSTOM || !isCustomEvents || !isString) {
                                        val otherField = OtherField.values().firstOrNull { it.rawValue == key }
                                        if (otherField != null) {
                                            eventNameParameterMap[key] = value
                                        }
                                    } else {
                                        val appEvents = value as String
                                        val parsed: ArrayList<Map<String, Any?>>? = try {
                                            val list = ArrayList<Map<String, Any?>>()
                                            // custom_events must be a JSON array whose items are
                                            // strings that each hold a JSON object. A single
                                            // malformed item turns the whole list into null, so no
                                            // custom events are added.
                                            for (raw in JsonUtils.jsonArrayToList(JSONArray(appEvents))) {
                                                list.add(JsonUtils.jsonToMap(JSONObject(raw as String)))
                                            }
                                            list
                                        } catch (e2: JSONException) {
                                            Logger.log(
                                                LogCategory.APP_EVENTS,
                                                "AppEventsConversionsAPITransformer",
                                                "\n transformEvents JSONException: \n%s\n%s", appEvents, e2
                                            )
                                            null
                                        }
                                        if (parsed != null && parsed.isNotEmpty()) {
                                            val transformed = ArrayList<Map<String, Any?>>()
                                            for (next in parsed) {
                                                val customDataMap = LinkedHashMap<String, Any?>()
                                                val valueEventParameterMap = LinkedHashMap<String, Any?>()
                                                // Each key of one custom event is placed by its
                                                // mapping. Keys in the CUSTOM_DATA section are
                                                // normalized into custom_data, keys with no section
                                                // are placed at the event's top level, and unknown
                                                // or unmapped keys are dropped.
                                                for (eventKey in next.keys) {
                                                    val eventField = CustomEventField.values().firstOrNull { it.rawValue == eventKey }
                                                    val eventMapping = if (eventField == null) null else CapiTransformer.customEventMapping[eventField]
                                                    if (eventField != null && eventMapping != null) {
                                                        val capiField = eventMapping.target
                                                        val section = eventMapping.section
                                                        if (section != null) {
                                                            if (section == CustomSection.CUSTOM_DATA) {
                                                                val rawValue = capiField.rawValue
                                                                val normalized = CapiTransformer.normalizeValue(next[eventKey] as Any, eventKey) as Any
                                                                customDataMap[rawValue] = normalized
                                                            }
                                                        } else {
                                                            try {
                                                                val rawValue = capiField.rawValue
                                                                val fieldValue: Any
                                                                // The event name is replaced by its mapped name when
                                                                // eventNameMapping has an entry for it, and kept as
                                                                // it is otherwise.
                                                                if (eventField == CustomEventField.EVENT_NAME && next[eventKey] as String? != null) {
                                                                    val str: String = next[eventKey] as String
                                                                    fieldValue = if (CapiTransformer.eventNameMapping.containsKey(str)) {
                                                                        CapiTransformer.eventNameMapping[str]?.rawValue ?: ""
                                                                    } else {
                                                                        str
                                                                    }
                                                                } else {
                                                                    // Among fields with no section, only the event name
                                                                    // and the event time are kept. Any other field is
                                                                    // skipped, and so is an event time whose value is
                                                                    // null.
                                                                    if (eventField != CustomEventField.EVENT_TIME) continue
                                                                    // A time that is not an Int, such as a string,
                                                                    // throws ClassCastException here. That exception is
                                                                    // logged below and only this key is skipped.
                                                                    if (next[eventKey] as Int? == null) continue
                                                                    fieldValue = CapiTransformer.normalizeValue(next[eventKey] as Any, eventKey) as Any
                                                                }
                                                                valueEventParameterMap[rawValue] = fieldValue
                                                            } catch (e: ClassCastException) {
                                                                Logger.log(
                                                                    LogCategory.APP_EVENTS,
                                                                    "AppEventsConversionsAPITransformer",
                                                                    "\n transformEvents ClassCastException: \n %s ",
                                                                    Log.getStackTraceString(e)
                                                                )
                                                            }
                                                        }
                                                    }
                                                }
                                                // custom_data is added to an event only when at
                                                // least one field landed in it, so an event without
                                                // custom fields has no custom_data key.
                                                if (customDataMap.isNotEmpty()) {
                                                    valueEventParameterMap["custom_data"] = customDataMap
                                                }
                                                transformed.add(valueEventParameterMap)
                                            }
                                            customEvents.addAll(transformed)
                                        }
                                    }
                                }
                            }
                        }

                        if (type != EventType.OTHER) {
                            val timestamp = mutableMap["install_timestamp"]

                            val appDataMap = LinkedHashMap<String, Any?>()
                            // Every outgoing event shares action_source "app", user_data, app_data
                            // and the kept OtherField keys.
                            appDataMap["action_source"] = "app"
                            appDataMap["user_data"] = userData
                            appDataMap["app_data"] = customData
                            appDataMap.putAll(eventNameParameterMap)

                            when (type) {
                                EventType.MOBILE_APP_INSTALL -> {
                                    // An install event with no install_timestamp yields null, so
                                    // nothing is queued or sent. Otherwise it yields exactly one
                                    // event named MobileAppInstall whose event_time is that
                                    // timestamp.
                                    if (timestamp == null) null
                                    else {
                                        listOf(LinkedHashMap<String, Any?>().apply {
                                            putAll(appDataMap)
                                            put("event_name", "MobileAppInstall")
                                            put("event_time", timestamp)
                                        })
                                    }
                                }
                                EventType.CUSTOM -> {
                                    if (customEvents.isEmpty()) null
                                    else customEvents.map { appCustomDataMap ->
                                        LinkedHashMap<String, Any?>().apply {
                                            putAll(appDataMap)
                                            putAll(appCustomDataMap)
                                        }
                                    }
                                }
                                else -> null
                            }
                        } else null
                    } else null

                    // A null result covers the OTHER type, a missing install timestamp, no usable
                    // custom events and a request with no graph object. In each of these cases the
                    // job ends here without a network call.
                    if (eventsToTransform == null) {
                        return
                    }

                    CapiSender.transformedEvents.addAll(eventsToTransform)
                    // Keep at most the newest 1000 events.
                    val overflow = Math.max(0, CapiSender.transformedEvents.size - 1000)
                    if (overflow > 0) {
                        CapiSender.transformedEvents =
                            CapiSender.transformedEvents.drop(overflow) as MutableList<Map<String, Any?>>
                    }
                    // Send up to 10 events per request.
                    val batchSize = Math.min(CapiSender.transformedEvents.size, 10)
                    // slice copies the events. The copy is needed because clearing the subList on
                    // the next line removes those same entries from the shared queue.
                    val batch = CapiSender.transformedEvents.slice(0 until batchSize)
                    // The batch leaves the queue before the request is made. The catch blocks
                    // below put it back through the handler's 503.
                    CapiSender.transformedEvents.subList(0, batchSize).clear()

                    val bodyMap = LinkedHashMap<String, Any?>()
                    // The body holds the batch as a JSON array under data, together with the
                    // access key.
                    bodyMap["data"] = JSONArray(batch)
                    bodyMap["accessKey"] = CapiSender.credentials.accessKey
                    val jsonBody = JSONObject(bodyMap as Map<*, *>)
                    // The access key is left out of the logged body.
                    val loggedBody = JSONObject(jsonBody.toString())
                    loggedBody.remove("accessKey")
                    // toString(2) indents the logged JSON by two spaces.
                    logTransformedRequest(url, request, loggedBody.toString(2))

                    val requestBody = jsonBody.toString()
                    val headers = Collections.singletonMap("Content-Type", "application/json")
                    val handler = BatchResultHandler(batch, 0)
                    try {
                        val httpURLConnection = URL(url).openConnection() as HttpURLConnection
                        httpURLConnection.requestMethod = "POST"
                        for (key in headers.keys) {
                            httpURLConnection.setRequestProperty(key, headers[key])
                        }
                        // This evaluates to true because the method was set to POST just above.
                        // doOutput must be true before the output stream can be used for the body.
                        httpURLConnection.doOutput = httpURLConnection.requestMethod == "POST" || httpURLConnection.requestMethod == "PUT"
                        // Only the connect timeout is set here, at 60000 ms.
                        httpURLConnection.connectTimeout = 60000

                        val bufferedOutputStream: OutputStream = BufferedOutputStream(httpURLConnection.outputStream)
                        val bufferedWriter = BufferedWriter(OutputStreamWriter(bufferedOutputStream, "UTF-8"))
                        bufferedWriter.write(requestBody)
                        bufferedWriter.flush()
                        bufferedWriter.close()
                        bufferedOutputStream.close()

                        val response = StringBuilder()
                        // The response body is read only for status codes listed in acceptedCodes.
                        // For any other code the handler receives empty text along with that code.
                        if (CapiSender.acceptedCodes.contains(httpURLConnection.responseCode)) {
                            BufferedReader(InputStreamReader(httpURLConnection.inputStream, "UTF-8")).use { bufferedReader ->
                                while (true) {
                                    val readLine = bufferedReader.readLine() ?: break
                                    response.append(readLine)
                                }
                            }
                        }
                        val responseText = response.toString()
                        Logger.log(
                            LogCategory.APP_EVENTS,
                            "CAPITransformerWebRequests",
                            "\nResponse Received: \n%s\n%s",
                            responseText, httpURLConnection.responseCode
                        )
                        // The handler gets the raw response text and the status code, and decides
                        // what happens to the batch it was created with.
                        handler.onResult(responseText, httpURLConnection.responseCode)
                    } catch (e: UnknownHostException) {
                        Logger.log(
                            LogCategory.APP_EVENTS,
                            "CAPITransformerWebRequests",
                            "Connection failed, retrying: \n%s", e.toString()
                        )
                        // A host that cannot be resolved is reported as HTTP 503 with no body.
                        handler.onResult(null, HttpURLConnection.HTTP_UNAVAILABLE)
                    } catch (e: IOException) {
                        Logger.log(
                            LogCategory.DEVELOPER_ERRORS,
                            "CAPITransformerWebRequests",
                            "Send to server failed: \n%s", e.toString()
                        )
                        // A failed connection, like an unknown host, keeps the batch for the next send.
                        handler.onResult(null, HttpURLConnection.HTTP_UNAVAILABLE)
                    }
                } else {
                    Logger.log(
                        LogCategory.DEVELOPER_ERRORS,
                        "CAPITransformerWebRequests",
                        "\n GraphPathComponents Error when logging: \n%s", request
                    )
                }
            }

            20 -> {
                val dialog = target as ui.DialogHost
                // The dialog is shown only while its class is not marked as crashing, and anything
                // it throws is passed to CrashShield.
                if (!CrashShield.isObjectCrashing(ui.DialogHost::class.java)) {
                    try {
                        dialog.present()
                    } catch (e: Throwable) {
                        CrashShield.handleThrowable(ui.DialogHost::class.java, e)
                    }
                }
            }

            21 -> {
                val indexer = target as indexing.ViewIndexer
                if (!CrashShield.isObjectCrashing(indexing.ViewIndexer::class.java)) {
                    try {
                        val activityRef = indexer.activityRef
                        try {
                            // The activity is read through activityRef twice, so the check below
                            // needs both the root view and the activity to be non-null before any
                            // view is scanned.
                            val rootView = ViewUtils.rootViewOf(activityRef.get())
                            val currentActivity = activityRef.get()
                            if (rootView != null && currentActivity != null) {
                                for (view in ViewScanner.clickableViews(rootView)) {
                                    // Views marked as sensitive are skipped, so no listener is
                                    // attached to them.
                                    if (SensitiveViews.isSensitive(view)) {
                                        continue
                                    }
                                    val text = ViewScanner.textOf(view)
                                    // Only views whose text is 1 to 300 characters long get a
                                    // listener. Empty text is skipped, and so is text of 301
                                    // characters or more.
                                    if (text.length > 0 && text.length <= 300) {
                                        val activityName = currentActivity.localClassName
                                        Logger.attachViewListener(view, rootView, activityName)
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            // Failures while scanning views are ignored.
                        }
                    } catch (e: Throwable) {
                        // The inner catch swallows every Exception raised while scanning, so only
                        // Errors and other non-Exception Throwables reach CrashShield.
                        CrashShield.handleThrowable(indexing.ViewIndexer::class.java, e)
                    }
                }
            }

            22 -> support.CacheStore.trim(target as support.CacheStore)

            23 -> {
                val request = target as support.FeatureRequest
                val enabled = support.FeatureFlags.isEnabled(request.feature)
                // The callback receives the current flag value for the requested feature.
                request.callback.onChecked(enabled)
            }

            24 -> {
                // Only checks the target's type.
                target as appevents.PendingEvent
            }

            25 -> {
                val fragment = target as screens.ContentFragment
                fragment.reload()
            }

            26 -> {
                val job = target as sync.SyncJob
                // The job is not run here. It is wrapped in a DeferredTask and submitted to the
                // job's own executor.
                val task = deferred.DeferredTask(job, 23)
                job.executor.submit(task)
            }

            27 -> {
                val store = target as MetadataStore
                val userId = store.userId
                var changed = false
                var reference: String? = null
                // The mark acts as a dirty flag. While holding the lock, a marked value is
                // captured and the mark is cleared, so each change is written once, however many
                // times this runs.
                synchronized(userId) {
                    if (userId.isMarked) {
                        reference = userId.reference
                        userId.set(reference, false)
                        changed = true
                    }
                }
                // The write happens after the lock is released and uses the value captured inside
                // it. If the id was not marked, nothing is written.
                if (changed) {
                    store.writer.writeUserId(store.sessionId, reference)
                }
            }

            28 -> {
                val holder = target as state.KeyStateHolder
                // The pending entry is cleared before the keys are checked, whether or not
                // anything is written.
                holder.pending.set(null)
                var map: Map<*, *>? = null
                synchronized(holder) {
                    val keys = holder.keys
                    if (keys.isMarked) {
                        // A copy of the keys is taken while the holder is locked and the mark is
                        // cleared in the same block, so the write outside the lock uses a
                        // consistent snapshot.
                        map = (keys.reference as KeyMap).toMap()
                        keys.set(keys.reference, false)
                    }
                }
                val keysMap = map
                if (keysMap != null) {
                    val store = holder.store
                    // The keys are written only when they were marked, with holder.isInternal
                    // passed along to the writer.
                    store.writer.writeKeys(store.sessionId, keysMap, holder.isInternal)
                }
            }

            else -> (target as scheduling.RetryScheduler).schedule(false)
        }
    }

    /**
     * Writes the endpoint URL, the original request and the outgoing JSON body, which has the
     * access key removed, to the app-events log.
     */
    private fun logTransformedRequest(url: String, request: ApiRequest, body: String) {
        Logger.log(
            LogCategory.APP_EVENTS,
            "CAPITransformerWebRequests",
            "\nTransformed_CAPI_JSON:\nURL: %s\nFROM=========\n%s\n>>>>>>TO>>>>>>\n%s\n=============\n",
            url,
            request,
            body
        )
    }
}
