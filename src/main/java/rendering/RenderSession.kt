/*
 * Tracks frames and their tasks. schedule appends under a frame key, creating the list on first
 * use, so frame keys stay in the order they were first scheduled. Invalidator only raises a flag
 * for the session's users to read.
 */
package rendering

/** A drawing session: the current frame, tasks scheduled per frame, and a redraw flag. */
class RenderSession(var frame: Long = 0L) {
    /** Scheduled tasks by frame, each with its flags. */
    val scheduled = LinkedHashMap<Long, MutableList<Pair<Int, FrameTask>>>()
    val invalidator = Invalidator()

    fun currentFrame() = frame

    fun schedule(frame: Long, flags: Int, task: FrameTask) {
        scheduled.getOrPut(frame) { ArrayList() }.add(flags to task)
    }

    class Invalidator {
        var invalidated = false
        fun invalidate() {
            invalidated = true
        }
    }
}
