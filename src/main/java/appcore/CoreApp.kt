/*
 * Creates apps and keeps them by name in a concurrent map shared by all callers. initializeApp
 * stores the application context rather than the context passed in.
 */
package appcore

import android.content.Context
import java.util.concurrent.ConcurrentHashMap

/** An initialized app; the apps are kept by name. */
class CoreApp(val context: Context, val options: AppOptions, val name: String) {
    companion object {
        val apps = ConcurrentHashMap<String, CoreApp>()

        @JvmStatic
        fun initializeApp(context: Context, options: AppOptions, name: String): CoreApp {
            val app = CoreApp(context.applicationContext, options, name)
            // A second app under the same name replaces the first one in the map.
            apps[name] = app
            return app
        }
    }
}
