/*
 * Once an object is passed to handleThrowable, it stays in the concurrent set. isObjectCrashing
 * compares objects by equals.
 */
package safety

import android.util.Log
import java.util.concurrent.ConcurrentHashMap

/** Keeps the objects (classes) that threw, so that their work is skipped from then on. */
object CrashShield {
    val crashing: MutableSet<Any> = ConcurrentHashMap.newKeySet()

    @JvmStatic
    fun isObjectCrashing(o: Any) = o in crashing

    @JvmStatic
    fun handleThrowable(o: Any, e: Throwable) {
        crashing.add(o)
        Log.e("CrashShield", "$o is skipped from now on", e)
    }
}
