/*
 * For kind 23 the target must be a SyncJob, whose work runs directly on this thread rather than on
 * the job's executor. Other kinds do nothing.
 */
package deferred

import sync.SyncJob

/** Runs later what [kind] selects on [target]: 23 runs the work of a SyncJob. */
class DeferredTask(val target: Any?, val kind: Int) : Runnable {
    override fun run() {
        if (kind == 23) (target as SyncJob).work.run()
    }
}
