package rendering

/** Work of type [kind] scheduled for [frame]. */
data class FrameTask(val frame: Long, val kind: Int)
