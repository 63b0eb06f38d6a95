/*
 * Holds the backend registry, keyed by context name, and the shared event store; SchedulerTask
 * does the storing. LOGGER uses java.util.logging and is named after the class.
 */
package scheduling

import backends.DefaultBackend
import persistence.LocalEventStore
import java.util.logging.Logger

/** Schedules transport events: the backend registered under a context's name decorates them for [eventStore]. */
class EventScheduler(val backendRegistry: Map<String, DefaultBackend>, val eventStore: LocalEventStore) {
    companion object {
        @JvmField
        val LOGGER: Logger = Logger.getLogger(EventScheduler::class.java.name)
    }
}
