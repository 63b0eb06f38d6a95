/*
 * A plugin tied to a context. Its companion map of auth domains is shared by all instances and all
 * threads.
 */
package coreplugin

import android.content.Context

class CorePlugin(val context: Context) {
    companion object {
        /** Auth domains by app name. */
        @JvmField
        val customAuthDomains: MutableMap<String, String> = java.util.concurrent.ConcurrentHashMap()
    }
}
