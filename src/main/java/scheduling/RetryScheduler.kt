/*
 * Each call posts the same task again, so calling schedule twice queues the task twice on the
 * handler's looper.
 */
package scheduling

import android.os.Handler

/** Posts [task] on [handler], now or after [delayMillis]. */
class RetryScheduler(val handler: Handler, val task: Runnable, val delayMillis: Long) {
    fun schedule(immediately: Boolean) {
        if (immediately) handler.post(task) else handler.postDelayed(task, delayMillis)
    }
}
