/*
 * Turns a click into a JSON description of the view and hands it, with the view's text and a key,
 * to a single background thread for prediction.
 */
package suggestions

import android.view.View
import app.dispatch2.PluginDispatchTask
import indexing.ViewScanner
import org.json.JSONObject
import java.util.concurrent.Executors

/** Click listener of an indexed view of [rootView]; each click goes to the click prediction. */
class ClickEventListener(val rootView: View, val screenName: String) : View.OnClickListener {
    override fun onClick(view: View) {
        val text = ViewScanner.textOf(view)
        val features = JSONObject()
            .put("screenname", screenName)
            .put("view", JSONObject().put("classname", view.javaClass.name).put("text", text)
                .put("clickable", view.isClickable))
        // Example: a Button with the text Buy on the screen Cart gives the key Cart|Button|Buy.
        val eventKey = "$screenName|${view.javaClass.simpleName}|$text"
        executor.execute(PluginDispatchTask(features, text, this, eventKey, 1))
    }

    companion object {
        /** The predictions run here, off the main thread. */
        @JvmField
        val executor = Executors.newSingleThreadExecutor()
    }
}
