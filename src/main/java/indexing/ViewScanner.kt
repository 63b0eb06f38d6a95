package indexing

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/**
 * Walks a view tree recursively to collect its clickable views, and reads the text of a single
 * view.
 */
object ViewScanner {
    /** Every clickable view in the tree under [root], [root] included, in tree order. */
    @JvmStatic
    fun clickableViews(root: View): List<View> {
        val found = ArrayList<View>()
        if (root.isClickable) found.add(root)
        // The walk is depth-first, so a parent comes before its children. A group that is not
        // clickable is still searched.
        if (root is ViewGroup) for (i in 0 until root.childCount) found.addAll(clickableViews(root.getChildAt(i)))
        return found
    }

    @JvmStatic
    fun textOf(view: View): String = (view as? TextView)?.text?.toString() ?: ""
}
