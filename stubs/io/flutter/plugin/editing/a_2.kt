// Stand-in for a helper of the Flutter engine as the host app's shrunk build names it: a throwable's text for the log.
package io.flutter.plugin.editing

import android.util.Log

object a_2 {
    @JvmStatic
    fun v(e: Throwable): String = Log.getStackTraceString(e)
}
