/*
 * A mutable expired flag, false at the start.
 */
package timing

class TimerState {
    var expired = false
}
