/*
 * Holds the activity only weakly, so activityRef.get() returns null once the activity has been
 * collected.
 */
package indexing

import android.app.Activity
import java.lang.ref.WeakReference

/** Indexes the clickable views of [activity], which it does not keep alive. */
class ViewIndexer(activity: Activity) {
    val activityRef = WeakReference(activity)
}
