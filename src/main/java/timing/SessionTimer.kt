/*
 * Holds the elapsed milliseconds and an owner whose state carries the expired flag.
 */
package timing

/** Counts a session's time; [owner] holds the state that is marked expired. */
class SessionTimer(val owner: Owner, var elapsedMillis: Long = 0L) {
    class Owner(val state: TimerState)
}
