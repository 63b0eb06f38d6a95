package utils

import android.content.Context

/**
 * Reads the app's label from the package manager and turns it into a plain string.
 */
object AppInfo {
    /** The app's label. */
    @JvmStatic
    fun getAppName(context: Context) = context.applicationInfo.loadLabel(context.packageManager).toString()
}
