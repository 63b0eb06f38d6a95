package views

import android.app.Activity
import android.view.View

/**
 * A null anywhere along the chain, such as an activity without a window, returns null.
 */
object ViewUtils {
    /** The root view of [activity]'s window, or null without one. */
    @JvmStatic
    fun rootViewOf(activity: Activity?): View? = activity?.window?.decorView?.rootView
}
