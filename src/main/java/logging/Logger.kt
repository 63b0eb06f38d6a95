/*
 * Sends formatted messages to Android's log, and attaches click listeners that feed the click
 * prediction.
 */
package logging

import android.util.Log
import android.view.View
import core.LogCategory
import suggestions.ClickEventListener

object Logger {
    /** Logs [format] filled with [args] under [tag]; developer errors as warnings. */
    @JvmStatic
    fun log(category: LogCategory, tag: String, format: String, vararg args: Any?) {
        // String.format uses the default locale and throws when the format needs more args than
        // are given.
        val message = String.format(format, *args)
        if (category == LogCategory.DEVELOPER_ERRORS) Log.w(tag, message) else Log.d(tag, message)
    }

    /** Lets clicks on [view], a view of [rootView] on [screenName], reach the click prediction. */
    @JvmStatic
    fun attachViewListener(view: View, rootView: View, screenName: String) {
        // setOnClickListener replaces any listener already set on the view.
        view.setOnClickListener(ClickEventListener(rootView, screenName))
    }
}
