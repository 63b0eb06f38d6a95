// Stand-in for the ad-attribution SDK's activity handler: it only records the steps it is asked to run.
package com.adjust.sdk

class ActivityHandler {
    var steps = 0

    companion object {
        /** Runs one step of [handler]; null is ignored. */
        @JvmStatic
        fun b(handler: ActivityHandler?) {
            if (handler != null) handler.steps++
        }
    }
}
