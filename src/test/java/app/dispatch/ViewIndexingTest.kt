/*
 * Robolectric tests for two things. The first is DispatchTask kind 21, which attaches
 * ClickEventListener to suitable clickable views of an activity. The second is PluginDispatchTask
 * kind 1, which predicts an event from a view's text. Predictions are cached in PredictionCache,
 * and predicted events are queued in EventFlusher. Those two and CrashShield's set are static and
 * reset around each test, so a prediction, queued event or shielded class never reaches the next
 * test.
 */
package app.dispatch

import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import app.dispatch2.PluginDispatchTask
import appevents.EventFlusher
import indexing.ViewIndexer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import safety.CrashShield
import sdk.SdkConfig
import suggestions.ClickEventListener
import suggestions.PredictionCache

@RunWith(RobolectricTestRunner::class)
class ViewIndexingTest {
    /**
     * One listener, shared by every predict call below.
     */
    private val listener = ClickEventListener(View(RuntimeEnvironment.getApplication()), "Shop")

    @Before
    fun setUp() {
        SdkConfig.setApplicationContext(RuntimeEnvironment.getApplication())
        PredictionCache.predictions.clear()
        EventFlusher.queue.clear()
    }

    @After
    fun clearShield() = CrashShield.crashing.clear()

    /**
     * Runs kind 1 with the view JSON, the view's text, the listener and the cache key.
     */
    private fun predict(json: JSONObject, text: String, key: String) =
        PluginDispatchTask(json, text, listener, key, 1).run()

    /**
     * Wraps text in the shape kind 1 reads: {"view":{"text":...}}.
     */
    private fun viewJson(text: String) = JSONObject().put("view", JSONObject().put("text", text))

    @Test
    fun kind21ListensToClickableViewsAndTheirClicksArePredicted() {
        val activity = Robolectric.buildActivity(MenuActivity::class.java).setup().get()
        val buy = Button(activity).apply { text = "Buy now" }
        // A clickable password field with text must still get no listener.
        val password = EditText(activity).apply {
            setText("hunter2")
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            isClickable = true
        }
        val empty = Button(activity)
        // A button with empty text and one with 301 characters must both be skipped as well.
        val long = Button(activity).apply { text = "x".repeat(301) }
        activity.setContentView(LinearLayout(activity).apply { listOf(buy, password, empty, long).forEach(::addView) })

        DispatchTask(ViewIndexer(activity), 21).run()
        // Only the button with short text gets a ClickEventListener.
        assertTrue(shadowOf(buy).onClickListener is ClickEventListener)
        assertTrue(listOf(password, empty, long).all { shadowOf(it).onClickListener == null })

        buy.performClick()
        // The click's work runs on ClickEventListener.executor; the test waits on an empty task
        // submitted after it before checking.
        ClickEventListener.executor.submit {}.get()
        // Buy now is predicted as purchase and cached, and a purchase event carrying _button_text
        // Buy now is queued.
        assertEquals("purchase", PredictionCache.predictions.values.single())
        val queued = EventFlusher.queue.single()
        assertEquals("purchase" to "Buy now", queued.name to queued.parameters["_button_text"])
    }

    @Test
    fun kind1CachesAnOtherPredictionOnly() {
        // Hello is predicted as other: it is cached under k, but no event is queued.
        predict(viewJson("Hello"), "Hello", "k")
        assertEquals("other", PredictionCache.predictions["k"])
        assertTrue(EventFlusher.queue.isEmpty())
    }

    @Test
    fun kind1IgnoresJsonWithoutAViewAndSkipsAShieldedListener() {
        // JSON without a view key caches nothing.
        predict(JSONObject(), "Buy now", "no-view")
        // With the listener class in the crash set, kind 1 does nothing, even for text that would
        // predict purchase.
        CrashShield.crashing.add(ClickEventListener::class.java)
        predict(viewJson("Buy now"), "Buy now", "shielded")
        assertTrue(PredictionCache.predictions.isEmpty() && EventFlusher.queue.isEmpty())
    }
}
