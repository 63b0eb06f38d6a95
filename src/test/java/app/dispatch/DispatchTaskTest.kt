/*
 * Robolectric tests that pin down what DispatchTask does for each kind number. Every test builds
 * the task with one target and a kind, runs it on the test thread and checks the target's state
 * afterwards. Kinds whose effect lands on the main looper need ShadowLooper idling before the
 * asserts. A throwing target is shielded through CrashShield's static set, which is cleared after
 * each test. Kinds 3, 4 and any unlisted number post a RetryScheduler's retry.
 */
package app.dispatch

import android.app.Dialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import appevents.PendingEvent
import com.adjust.sdk.ActivityHandler
import exec.SerialExecutor
import fragments.ChildHostFragment
import loading.LoadTracker
import metadata.MetadataStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import persistence.KeyMap
import persistence.MetadataWriter
import rendering.FrameTask
import rendering.RenderSession
import safety.CrashShield
import screens.ContentFragment
import state.Completer
import state.KeyStateHolder
import state.ObserverRegistration
import support.CacheStore
import support.FeatureFlags
import support.FeatureRequest
import sync.SyncJob
import timing.SessionTimer
import timing.TimerState
import ui.DialogHost
import work.WorkCounter
import java.io.File
import java.util.concurrent.ExecutionException

@RunWith(RobolectricTestRunner::class)
class DispatchTaskTest {
    /**
     * A fresh folder per test, used by the metadata writers in kinds 27 and 28.
     */
    @get:Rule
    val folder = TemporaryFolder()

    @After
    fun clearShield() = CrashShield.crashing.clear()

    @Test
    fun kind0RefreshesTheOptionsMenu() {
        val activity = Robolectric.buildActivity(MenuActivity::class.java).setup().get()
        val menu = shadowOf(activity).optionsMenu
        // A stale item that the refresh must clear.
        menu.add("stale")
        DispatchTask(activity, 0).run()
        // Idling runs anything the task posted to the main looper before the menu is checked; the
        // rebuilt menu ends empty.
        ShadowLooper.idleMainLooper()
        assertEquals(0, menu.size())
    }

    @Test
    fun kind1RunsTheHeldRunnableOnceAndKeepsOneThatThrows() {
        var runs = 0
        val holder = RunnableHolder { runs++ }
        DispatchTask(holder, 1).run()
        // The second run finds the target already cleared, so runs stays 1 and target is null.
        DispatchTask(holder, 1).run()
        assertEquals(1, runs)
        assertNull(holder.target)

        val failing = Runnable { throw IllegalStateException() }
        val kept = RunnableHolder(failing)
        // The exception reaches the caller and the target is not cleared, so the holder still
        // keeps the failing runnable.
        assertThrows(IllegalStateException::class.java) { DispatchTask(kept, 1).run() }
        assertEquals(failing, kept.target)
    }

    @Test
    fun kind2DrainsUpdatesInOrder() {
        val order = ArrayList<Int>()
        val queue = UpdateQueue({ order.add(1) }, { order.add(2) })
        // Updates run in the order given, and the pending list ends empty.
        DispatchTask(queue, 2).run()
        assertEquals(listOf(1, 2), order)
        assertTrue(queue.pending.isEmpty())
    }

    @Test
    fun kind5HidesTheTransitioningViews() {
        val views = arrayListOf(View(RuntimeEnvironment.getApplication()), View(RuntimeEnvironment.getApplication()))
        // Visibility becomes INVISIBLE, not GONE, so the views keep their layout space.
        DispatchTask(views, 5).run()
        assertTrue(views.all { it.visibility == View.INVISIBLE })
    }

    @Test
    fun kind6RestoresThePendingStateOnce() {
        val fragment = ChildHostFragment(Bundle().apply { putString("tab", "news") })
        // The saved Bundle goes to the child manager and pendingState is cleared, so the state is
        // restored only once.
        DispatchTask(fragment, 6).run()
        assertEquals("news", fragment.childManager.state.getString("tab"))
        assertNull(fragment.pendingState)
    }

    @Test
    fun kind7DispatchesPauseAndStopAsTheCountsAllow() {
        val events = ArrayList<Lifecycle.Event>()
        // With startedCounter 1, only ON_PAUSE goes out, pauseSent is set and stopSent is not.
        val owner = ProcessLifecycleOwner().apply { startedCounter = 1 }
        owner.registry.addObserver(LifecycleEventObserver { _, event -> events.add(event) })
        DispatchTask(owner, 7).run()
        assertEquals(listOf(Lifecycle.Event.ON_PAUSE), events)
        assertTrue(owner.pauseSent)
        assertFalse(owner.stopSent)

        // With startedCounter 0 and pauseSent reset, the task sends ON_PAUSE then ON_STOP, and the
        // registry drops to CREATED.
        owner.startedCounter = 0
        events.clear()
        owner.pauseSent = false
        DispatchTask(owner, 7).run()
        assertEquals(listOf(Lifecycle.Event.ON_PAUSE, Lifecycle.Event.ON_STOP), events)
        assertTrue(owner.stopSent)
        assertEquals(Lifecycle.State.CREATED, owner.registry.currentState)
    }

    @Test
    fun kind8EndsInNullPointerException() {
        // Kind 8 throws NullPointerException for a null target and for a String target alike.
        assertThrows(NullPointerException::class.java) { DispatchTask(null, 8).run() }
        assertThrows(NullPointerException::class.java) { DispatchTask("set", 8).run() }
    }

    @Test
    fun kind9SchedulesTheCurrentFrameAndInvalidates() {
        val session = RenderSession(7L)
        DispatchTask(session, 9).run()
        // scheduled is keyed by session id, and exactly one pair is expected for id 7: 1028 with
        // FrameTask(7, 1). The invalidator must also be hit.
        assertEquals(listOf(1028 to FrameTask(7L, 1)), session.scheduled[7L])
        assertTrue(session.invalidator.invalidated)
    }

    @Test
    fun kind10ExpiresAfterFiveMinutesOnly() {
        val state = TimerState()
        // 299,999 ms is one below 300,000 ms, so nothing expires and the elapsed time is kept.
        val timer = SessionTimer(SessionTimer.Owner(state), 299_999L)
        DispatchTask(timer, 10).run()
        assertFalse(state.expired)
        assertEquals(299_999L, timer.elapsedMillis)

        // At exactly 300,000 ms the state expires and elapsed resets to 0, so the bound is
        // inclusive.
        timer.elapsedMillis = 300_000L
        DispatchTask(timer, 10).run()
        assertTrue(state.expired)
        assertEquals(0L, timer.elapsedMillis)
    }

    @Test
    fun kind11RemovesTheObserverOnce() {
        val lifecycle = ProcessLifecycleOwner().registry
        var calls = 0
        val observer = LifecycleEventObserver { _, _ -> calls++ }
        lifecycle.addObserver(observer)
        val owner = ObserverRegistration.Owner()
        val registration = ObserverRegistration(owner, lifecycle, observer)
        // After removal the observer gets no ON_START, the registration is flagged removed, and
        // the owner's set is empty.
        DispatchTask(registration, 11).run()
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START)
        assertEquals(0, calls)
        assertTrue(registration.removed && owner.registrations.isEmpty())

        // A registration that was already removed stays in the owner's set when run again, so
        // removal happens only once.
        owner.registrations.add(registration)
        DispatchTask(registration, 11).run()
        assertEquals(setOf(registration), owner.registrations)

        // With a null lifecycle, nothing is removed from the owner's set.
        val sourceless = ObserverRegistration(owner, null, observer)
        DispatchTask(sourceless, 11).run()
        assertEquals(setOf(registration), owner.registrations)
    }

    @Test
    fun kind12CompletesWithNull() {
        val completer = Completer()
        // Completes normally with a null value.
        DispatchTask(completer, 12).run()
        assertTrue(completer.isDone)
        assertNull(completer.get())
    }

    @Test
    fun kind13CompletesAtZeroFailsBelowAndLeavesAFinishedCounter() {
        val counter = WorkCounter(2L)
        // Starting at 2, the first run leaves the counter unfinished and the second completes it
        // normally.
        DispatchTask(counter, 13).run()
        assertFalse(counter.finished)
        DispatchTask(counter, 13).run()
        assertTrue(counter.finished && !counter.isCompletedExceptionally)
        // A third run on a finished counter leaves remaining at 0.
        DispatchTask(counter, 13).run()
        assertEquals(0L, counter.remaining)

        val overrun = WorkCounter(0L)
        // Starting at 0, one run goes below zero and fails the future with IllegalStateException,
        // which get wraps in ExecutionException.
        DispatchTask(overrun, 13).run()
        val failure = assertThrows(ExecutionException::class.java) { overrun.get() }
        assertTrue(failure.cause is IllegalStateException)
    }

    @Test
    fun kind14NotifiesAtZeroAndThrowsBelow() {
        var loaded = 0
        // With count 1, the first run reaches 0 and calls the listener. A second run goes to -1
        // and throws with the count as its message, without calling the listener again.
        val tracker = LoadTracker(1) { loaded++ }
        DispatchTask(tracker, 14).run()
        assertEquals(1, loaded)
        val thrown = assertThrows(IllegalStateException::class.java) { DispatchTask(tracker, 14).run() }
        assertEquals("-1", thrown.message)
        assertEquals(1, loaded)
    }

    @Test
    fun kind15AcceptsAnEmptyResultList() {
        var items: List<Any?>? = null
        // The task hands the callback a result whose items list is empty rather than null.
        DispatchTask(callbacks.ResultCallback { items = it.items }, 15).run()
        assertEquals(emptyList<Any?>(), items)
    }

    @Test
    fun kind16RunsOneStepOfTheHandler() {
        val handler = ActivityHandler()
        // One run advances steps by exactly one.
        DispatchTask(handler, 16).run()
        assertEquals(1, handler.steps)
    }

    @Test
    fun kind20PresentsTheDialogAndSkipsAHostThatThrew() {
        val activity = Robolectric.buildActivity(MenuActivity::class.java).setup().get()
        val dialog = Dialog(activity)
        DispatchTask(DialogHost(dialog), 20).run()
        assertTrue(dialog.isShowing)

        var shows = 0
        // show counts each call, then throws a LinkageError, which is an Error rather than an
        // Exception.
        val broken = object : Dialog(activity) {
            override fun show() {
                shows++
                throw LinkageError("broken")
            }
        }
        // The first run does not let the error reach the test and shields DialogHost; the second
        // run skips show, so shows stays 1.
        DispatchTask(DialogHost(broken), 20).run()
        DispatchTask(DialogHost(broken), 20).run()
        assertEquals(1, shows)
        assertTrue(CrashShield.isObjectCrashing(DialogHost::class.java))
    }

    @Test
    fun kind22DropsTheOldestEntriesAboveTheLimit() {
        // Limit 2 with three entries in insertion order; only the oldest, a, is dropped.
        val store = CacheStore(2).apply { entries["a"] = 1; entries["b"] = 2; entries["c"] = 3 }
        DispatchTask(store, 22).run()
        assertEquals(listOf("b", "c"), store.entries.keys.toList())
    }

    @Test
    fun kind23AnswersWhetherTheFeatureIsEnabled() {
        FeatureFlags.enabled.add("dark_mode")
        val answers = ArrayList<Boolean>()
        // The callback gets true for an enabled name and false for any other.
        DispatchTask(FeatureRequest("dark_mode") { answers.add(it) }, 23).run()
        DispatchTask(FeatureRequest("beta") { answers.add(it) }, 23).run()
        assertEquals(listOf(true, false), answers)
    }

    @Test
    fun kind24ChecksOnlyTheTargetsType() {
        DispatchTask(PendingEvent("search"), 24).run()
        // Any PendingEvent target passes, while a String target fails with ClassCastException.
        assertThrows(ClassCastException::class.java) { DispatchTask("search", 24).run() }
    }

    @Test
    fun kind25ReloadsTheContent() {
        var source = "v1"
        val fragment = ContentFragment { source }
        source = "v2"
        // The source is read at reload time, so content becomes v2, not the v1 seen at
        // construction.
        DispatchTask(fragment, 25).run()
        assertEquals("v2", fragment.content)
    }

    @Test
    fun kind26RunsTheWorkOnTheSerialExecutor() {
        val ran = ArrayList<String>()
        val pending = ArrayList<Runnable>()
        // The underlying executor stores each runnable instead of running it, so the test decides
        // when work runs.
        val executor = SerialExecutor { pending.add(it) }
        DispatchTask(SyncJob(executor, { ran.add("first") }), 26).run()
        DispatchTask(SyncJob(executor, { ran.add("second") }), 26).run()
        // Only one runnable reaches the underlying executor while the first job is pending.
        // Draining the list runs both jobs in the order they were submitted.
        assertEquals(1, pending.size)
        while (pending.isNotEmpty()) pending.removeAt(0).run()
        assertEquals(listOf("first", "second"), ran)
    }

    @Test
    fun kind27WritesAMarkedUserIdOnce() {
        val store = MetadataStore("s1", MetadataWriter(folder.root))
        val file = File(folder.root, "s1/user.json")
        // An unmarked userId writes nothing.
        DispatchTask(store, 27).run()
        assertFalse(file.exists())

        store.userId.set("u42", true)
        // Marking the value makes the next run write the file with compact JSON and unmark it.
        DispatchTask(store, 27).run()
        assertEquals("{\"userId\":\"u42\"}", file.readText())
        assertFalse(store.userId.isMarked)
    }

    @Test
    fun kind28WritesMarkedKeys() {
        val holder = KeyStateHolder(MetadataStore("s1", MetadataWriter(folder.root)), true)
        val file = File(folder.root, "s1/internal-keys.json")
        holder.pending.set("write")
        // A pending write with unmarked keys clears pending but writes no file.
        DispatchTask(holder, 28).run()
        assertFalse(file.exists())
        assertNull(holder.pending.get())

        holder.keys.set(KeyMap(mutableMapOf("plan" to "pro")), true)
        // Marked keys are written as one JSON object, and the mark is cleared.
        DispatchTask(holder, 28).run()
        assertEquals("{\"plan\":\"pro\"}", file.readText())
        assertFalse(holder.keys.isMarked)
    }

    @Test
    fun otherKindsPostTheRetryAfterItsDelay() {
        var runs = 0
        // The retry waits 1000 ms on a main-looper handler.
        val scheduler = scheduling.RetryScheduler(Handler(Looper.getMainLooper()), { runs++ }, 1000L)
        for (kind in listOf(3, 4, 99)) DispatchTask(scheduler, kind).run()
        // Idling without advancing time runs nothing. After one second, all three posted retries
        // have run.
        ShadowLooper.idleMainLooper()
        assertEquals(0, runs)
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
        assertEquals(3, runs)
    }
}
