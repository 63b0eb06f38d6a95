/*
 * Robolectric tests for DispatchTask kinds 17, 18 and 19, which flush queued app events, store
 * user data and send custom events through CapiSender to a local CapiGateway. Credentials, the
 * transformed-event buffer, the flusher queue and CrashShield's crashing set are static. They are
 * reset around each test so that one test's leftovers or shielded classes never reach the next.
 * Each test builds a task, runs it synchronously, then checks what the gateway received and what
 * stayed queued.
 */
package app.dispatch

import android.content.Context
import android.os.Bundle
import appevents.EventFlusher
import appevents.FlushReason
import appevents.PendingEvent
import appevents.UserDataStorage
import capi.CapiSender
import core.ApiRequest
import gateway.CapiGateway
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import safety.CrashShield
import sdk.SdkConfig

@RunWith(RobolectricTestRunner::class)
class AppEventsTest {
    /**
     * received holds one dataset-and-event pair per sent event; the gateway's baseUrl feeds the
     * credentials, and the gateway is stopped after each test.
     */
    private val gateway = CapiGateway("secret")

    @Before
    fun setUp() {
        SdkConfig.setApplicationContext(RuntimeEnvironment.getApplication())
        // The secret matches the one the gateway was built with, and ds1 is the dataset each
        // received pair must name.
        CapiSender.credentials = CapiSender.Credentials(gateway.baseUrl, "ds1", "secret")
        // Both buffers are static and shared across tests, so they are emptied before each one.
        CapiSender.transformedEvents.clear()
        EventFlusher.queue.clear()
    }

    @After
    fun tearDown() {
        gateway.stop()
        // A task that throws marks its class here, and later runs of that class are skipped;
        // clearing the set keeps that from reaching other tests.
        CrashShield.crashing.clear()
    }

    /**
     * Builds the tag form the requests take: a JSON array of strings, each string itself an
     * event's JSON text, so each event is encoded twice.
     */
    private fun customEvents(vararg events: JSONObject) = JSONArray(events.map { it.toString() }).toString()

    /**
     * The event type goes under event in extra. put changes the passed extra and returns it. The
     * default path app/activities is the form the tests treat as valid.
     */
    private fun request(event: String, extra: JSONObject = JSONObject(), tag: String = "[]", path: String = "app/activities") =
        DispatchTask(ApiRequest(path, extra.put("event", event), tag), 19)

    @Test
    fun kind17SendsTheQueuedEventsAndSkipsAFlusherThatThrew() {
        // _valueToSum 9.5 must come out as custom_data.value 9.5, and purchase as Purchase.
        EventFlusher.queue.add(PendingEvent("purchase", mapOf("_valueToSum" to "9.5", "currency" to "EUR")))
        DispatchTask(FlushReason.EXPLICIT, 17).run()
        // single() also asserts that exactly one event went out.
        val (dataset, sent) = gateway.received.single()
        assertEquals("ds1", dataset)
        assertEquals("Purchase", sent.getString("event_name"))
        assertEquals(9.5, sent.getJSONObject("custom_data").getDouble("value"), 0.0)
        assertTrue(EventFlusher.queue.isEmpty())

        // The NaN value is expected to make this flush throw. The test then expects the flusher to
        // be shielded.
        EventFlusher.queue.add(PendingEvent("broken", mapOf("value" to Double.NaN)))
        DispatchTask(FlushReason.EXPLICIT, 17).run()
        EventFlusher.queue.add(PendingEvent("search"))
        DispatchTask(FlushReason.TIMER, 17).run()
        // After the throwing flush, the TIMER flush sends nothing: one of the two later events is
        // still queued and the gateway holds only the first purchase.
        assertEquals(1, EventFlusher.queue.size)
        assertEquals(1, gateway.received.size)
    }

    @Test
    fun kind18InitializesTheStoreFirstAndStoresHashedValues() {
        // Keys starting with earlier mark an entry written before the task runs, so the test can
        // tell it apart from what the task adds.
        val preferences = RuntimeEnvironment.getApplication().getSharedPreferences("user_data_store", Context.MODE_PRIVATE)
        preferences.edit().putString("earlier.internalUserData", "{\"ph\":\"abc\"}").commit()
        // Forcing the store uninitialized makes kind 18 initialize it first. The abc value can
        // only show up under keys not starting with earlier if initialization loaded the earlier
        // entry and the store wrote it back under its own keys.
        UserDataStorage.initialized.set(false)
        // A raw email with surrounding spaces and mixed case, which must not be stored as given.
        DispatchTask(Bundle().apply { putString("em", " Jane@Example.COM ") }, 18).run()

        assertTrue(UserDataStorage.initialized.get())
        val stored = preferences.all.filterKeys { !it.startsWith("earlier") }.values.map { JSONObject(it as String) }
        // The expected stored em value is a 64-digit hex digest, not the input text.
        val hash = "8c87b489ce35cf2e2f39f80e282cb2e804932a56a213983eeeb428407d43b52d"
        // Each stored JSON is read by em, falling back to ph, so the set holds one value per
        // stored entry.
        assertEquals(setOf(hash, "abc"), stored.map { it.optString("em", it.optString("ph")) }.toSet())
    }

    @Test
    fun kind19TransformsACustomEventRequestAndSendsIt() {
        // ud is a JSON string, not an object, and must end up parsed into user_data. app_version
        // and anon_id must land in app_data and user_data.
        val extra = JSONObject().put("ud", "{\"em\":\"hashed\"}").put("app_version", "2.1").put("anon_id", "a1")
        // _eventName add_to_cart must become AddToCart, and _logTime must pass through unchanged
        // as event_time.
        val event = JSONObject().put("_eventName", "add_to_cart").put("_logTime", 1_700_000_000)
            .put("_valueToSum", 3).put("currency", "USD")
        request("CUSTOM_APP_EVENTS", extra, customEvents(event)).run()

        val sent = gateway.received.single().second
        assertEquals("AddToCart", sent.getString("event_name"))
        assertEquals(1_700_000_000, sent.getInt("event_time"))
        assertEquals("app", sent.getString("action_source"))
        assertEquals("hashed", sent.getJSONObject("user_data").getString("em"))
        assertEquals("a1", sent.getJSONObject("user_data").getString("anon_id"))
        assertEquals("2.1", sent.getJSONObject("app_data").getString("application_version"))
        assertEquals("USD", sent.getJSONObject("custom_data").getString("currency"))
        // The request's own event type is kept on the sent event as well.
        assertEquals("CUSTOM_APP_EVENTS", sent.getString("event"))
    }

    @Test
    fun kind19SendsTenAtATimeAndKeepsTheNewestThousand() {
        // 995 buffered events plus 10 new ones make 1005. The oldest five are dropped to keep
        // 1000, then one batch of ten is sent from the front: n values 5 to 14. That leaves 990,
        // including the ten new ones.
        repeat(995) { CapiSender.transformedEvents.add(mapOf("n" to it)) }
        val events = Array(10) { JSONObject().put("_eventName", "search") }
        request("CUSTOM_APP_EVENTS", tag = customEvents(*events)).run()
        assertEquals((5 until 15).toList(), gateway.received.map { it.second.getInt("n") })
        assertEquals(990, CapiSender.transformedEvents.size)
    }

    @Test
    fun kind19SendsNothingForABadPathMissingCredentialsOtherOrUntimedInstallEvents() {
        // One valid custom event, reused for every case below that must send nothing.
        val tag = customEvents(JSONObject().put("_eventName", "search"))
        // A path not of the app/activities form sends nothing.
        request("CUSTOM_APP_EVENTS", tag = tag, path = "a/b/c").run()
        // An event type that is neither custom events nor install.
        request("OTHER_EVENTS", tag = tag).run()
        // An install event without install_timestamp.
        request("MOBILE_APP_INSTALL").run()
        // get(null) shows credentials is a static field, so it can be nulled through reflection
        // for one request and then restored.
        val credentials = CapiSender::class.java.getDeclaredField("credentials").apply { isAccessible = true }
        val saved = credentials.get(null)
        credentials.set(null, null)
        request("CUSTOM_APP_EVENTS", tag = tag).run()
        credentials.set(null, saved)
        // None of the four runs sent anything or left anything buffered.
        assertTrue(gateway.received.isEmpty() && CapiSender.transformedEvents.isEmpty())

        // With install_timestamp, the same install request does go out, as MobileAppInstall.
        request("MOBILE_APP_INSTALL", JSONObject().put("install_timestamp", 1_700_000_000)).run()
        assertEquals("MobileAppInstall", gateway.received.single().second.getString("event_name"))
    }

    @Test
    fun kind19RequeuesTheBatchWhenTheHostIsUnknownOrTheConnectionResets() {
        // The .invalid top-level domain is reserved and never resolves. The send fails, and the
        // transformed event must stay in the buffer.
        CapiSender.credentials = CapiSender.Credentials("http://unknown.invalid", "ds1", "secret")
        request("CUSTOM_APP_EVENTS", tag = customEvents(JSONObject().put("_eventName", "search"))).run()
        assertEquals("Search", CapiSender.transformedEvents.single()["event_name"])

        // A server that resets each connection as soon as it is accepted.
        val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        // SO_LINGER with a zero timeout makes close send a reset instead of a normal close, so the
        // client sees a connection reset. runCatching ends the loop quietly once the server socket
        // is closed.
        thread(isDaemon = true) { runCatching { while (true) server.accept().apply { setSoLinger(true, 0) }.close() } }
        CapiSender.credentials = CapiSender.Credentials("http://127.0.0.1:${server.localPort}", "ds1", "secret")
        request("CUSTOM_APP_EVENTS", tag = customEvents(JSONObject().put("_eventName", "purchase"))).run()
        server.close()
        // Both failed batches stay buffered in order, the earlier Search first.
        assertEquals(listOf("Search", "Purchase"), CapiSender.transformedEvents.map { it["event_name"] })
    }
}
