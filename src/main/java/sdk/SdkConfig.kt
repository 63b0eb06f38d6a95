/*
 * Holds the application context. getApplicationContext throws IllegalStateException until it is
 * set, and the setter keeps the application context, never an activity.
 */
package sdk

import android.content.Context

object SdkConfig {
    private var applicationContext: Context? = null

    /** Set once by the app at start. */
    @JvmStatic
    fun setApplicationContext(context: Context) {
        applicationContext = context.applicationContext
    }

    @JvmStatic
    fun getApplicationContext(): Context = applicationContext ?: throw IllegalStateException("SdkConfig not set")
}
