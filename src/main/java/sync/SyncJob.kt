package sync

import exec.SerialExecutor

/** [work] to run on [executor]. */
class SyncJob(val executor: SerialExecutor, val work: Runnable)
