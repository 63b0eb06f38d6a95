/*
 * Builds the two inputs the click prediction takes: a five-number vector from a view's JSON, and
 * one text string.
 */
package suggestions

import org.json.JSONObject
import java.util.Locale

/** The click prediction's inputs, from a clicked view's JSON and text. */
object FeatureExtractor {
    /** Dense features of the JSON's "view", or null when it has none. */
    @JvmStatic
    fun getDenseFeatures(viewTree: JSONObject, appName: String): FloatArray? {
        val view = viewTree.optJSONObject("view") ?: return null
        val className = view.optString("classname")
        val text = view.optString("text").lowercase(Locale.ROOT)
        // Example: a clickable Button with the text "Buy now" in the app "shop" gives 1, 1, 7, 2,
        // 0. With the text "shop now", the last value is 1.
        return floatArrayOf(
            if (className.endsWith("Button")) 1f else 0f,
            if (view.optBoolean("clickable")) 1f else 0f,
            text.length.toFloat(),
            text.split(' ').count { it.isNotEmpty() }.toFloat(),
            if (appName.isNotEmpty() && text.contains(appName)) 1f else 0f
        )
    }

    /** One lower-case string of the button's text, its screen and the app's name. */
    @JvmStatic
    fun getTextFeature(buttonText: String, screenName: String, appName: String) =
        "$appName | $screenName, $buttonText".lowercase(Locale.ROOT)
}
