/*
 * A single-method callback that reports whether scheduling an event failed.
 */
package callback

fun interface ScheduleCallback {
    /** [error] is null when the event was scheduled. */
    fun onScheduled(error: Exception?)
}
