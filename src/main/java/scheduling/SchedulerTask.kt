/*
 * Kind 0 appends the event to its context's list, creating the list on first use. Other kinds do
 * nothing.
 */
package scheduling

import transport.TransportContext
import transport.TransportEvent

/** Work for [scheduler] on [event]; kind 0 stores the event for its [context]. */
class SchedulerTask(
    val scheduler: EventScheduler,
    val context: TransportContext,
    val event: TransportEvent,
    val kind: Int
) : Runnable {
    override fun run() {
        if (kind == 0) scheduler.eventStore.events.getOrPut(context) { ArrayList() }.add(event)
    }
}
