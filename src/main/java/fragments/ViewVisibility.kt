package fragments

import android.view.View

/**
 * Every item must be a View. Any other item throws ClassCastException and stops the loop, with the
 * earlier views already changed.
 */
object ViewVisibility {
    /** Sets [visibility] (View.VISIBLE, INVISIBLE or GONE) on each View in [views]. */
    @JvmStatic
    fun apply(visibility: Int, views: List<*>) {
        for (view in views) (view as View).visibility = visibility
    }
}
