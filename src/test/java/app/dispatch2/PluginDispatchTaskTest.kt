/*
 * Robolectric tests for PluginDispatchTask kinds 0 to 5. Each kind takes a target, three more
 * arguments and a kind number. The kinds cover running a pending request, scheduling a transport
 * event, writing metadata files, passing a method call down a dispatcher chain and initializing an
 * app from options. Each test runs the task directly and checks the recorded calls, the files on
 * disk or a completion source's result.
 */
package app.dispatch2

import appcore.AppOptions
import appcore.CoreApp
import backends.DefaultBackend
import callback.ScheduleCallback
import channels.MethodDispatcher
import coreplugin.AppOptionsMessage
import coreplugin.CorePlugin
import coreplugin.InitializeResponse
import metadata.MetadataBundle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import persistence.LocalEventStore
import persistence.MetadataWriter
import scheduling.EventScheduler
import tasks.CompletionSource
import transport.TransportContext
import transport.TransportEvent
import java.io.File
import java.util.concurrent.ExecutionException

@RunWith(RobolectricTestRunner::class)
class PluginDispatchTaskTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun kind0ExecutesThePendingRequest() {
        val listener = object : RequestListener {}
        val reply = object : RequestReply {}
        val calls = ArrayList<Any>()
        // Records the id, listener and reply it is called with, in that order.
        val executor = RequestExecutor { id, l, r -> calls.addAll(listOf(id, l, r)) }
        PluginDispatchTask(PendingRequest(7), executor, listener, reply, 0).run()
        assertEquals(listOf(7, listener, reply), calls)
    }

    @Test
    fun kind2StoresTheDecoratedEventOrReportsAnUnknownBackend() {
        val store = LocalEventStore()
        // Only backend cct is known, and it adds sdk 35 to each event it stores.
        val scheduler = EventScheduler(mapOf("cct" to DefaultBackend(mapOf("sdk" to "35"))), store)
        val errors = ArrayList<Exception?>()
        val callback = ScheduleCallback { errors.add(it) }
        PluginDispatchTask(scheduler, TransportContext("cct"), callback, TransportEvent("hit"), 2).run()
        // The stored event carries the backend's metadata, and the callback gets null for success.
        assertEquals(listOf(TransportEvent("hit", mapOf("sdk" to "35"))), store.events[TransportContext("cct")])
        assertEquals(listOf(null), errors)

        // An unknown backend name reports IllegalArgumentException through the callback, and no
        // new context appears in the store.
        PluginDispatchTask(scheduler, TransportContext("missing"), callback, TransportEvent("hit"), 2).run()
        assertTrue(errors[1] is IllegalArgumentException)
        assertEquals(1, store.events.size)
    }

    @Test
    fun kind3WritesTheUserIdKeysAndEntriesThatAreSet() {
        val bundle = MetadataBundle(MetadataWriter(folder.root))
        PluginDispatchTask(bundle, "s1", emptyMap<String, String>(), emptyList<String>(), 3).run()
        // With no user id, keys or entries, no session directory is created.
        assertFalse(File(folder.root, "s1").exists())

        // Even with the mark false, the set user id is written.
        bundle.userId.set("u1", false)
        PluginDispatchTask(bundle, "s1", mapOf("plan" to "pro"), listOf("opened"), 3).run()
        // Three files under s1, each with compact JSON.
        val written = listOf("user.json", "keys.json", "entries.json").map { File(folder.root, "s1/$it").readText() }
        assertEquals(listOf("{\"userId\":\"u1\"}", "{\"plan\":\"pro\"}", "[\"opened\"]"), written)
    }

    @Test
    fun kind4HandsTheCallDownTheChain() {
        val calls = ArrayList<Any?>()
        // Only the last dispatcher has a handler, and the ones before it pass the call on
        // unchanged.
        val last = MethodDispatcher(null) { method, id, args -> calls.addAll(listOf(method, id, args)) }
        val first = MethodDispatcher(MethodDispatcher(last, null), null)
        PluginDispatchTask(first, "listen", "session-1", 42, 4).run()
        assertEquals(listOf("listen", "session-1", 42), calls)
    }

    @Test
    fun kind5InitializesTheAppOrFailsOnMissingKeys() {
        val plugin = CorePlugin(RuntimeEnvironment.getApplication())
        // A message with api key, app id, project id and auth domain set.
        val message = AppOptionsMessage("key", "1:app", projectId = "p", authDomain = "p.example.com")
        val bucket = CompletionSource()
        PluginDispatchTask(plugin, message, "main", bucket, 5).run()
        val options = AppOptions("1:app", "key", null, null, null, null, "p")
        assertEquals(InitializeResponse("main", options), bucket.task.get())
        assertEquals(options, CoreApp.apps["main"]!!.options)
        // The auth domain is kept per app name in a separate static map, outside the options.
        assertEquals("p.example.com", CorePlugin.customAuthDomains["main"])

        // A blank api key and a null app id each fail with a message naming the field.
        for ((bad, text) in listOf(message.copy(apiKey = "") to "ApiKey", message.copy(appId = null) to "ApplicationId")) {
            val failed = CompletionSource()
            PluginDispatchTask(plugin, bad, "other", failed, 5).run()
            // get wraps the failure in ExecutionException, whose cause holds the
            // IllegalArgumentException.
            val cause = runCatching { failed.task.get() }.exceptionOrNull() as ExecutionException
            assertEquals("$text must be set.", (cause.cause as IllegalArgumentException).message)
        }
        // The failed runs register no app under other.
        assertNull(CoreApp.apps["other"])
    }
}
