/*
 * The reasons a caller can pass to EventFlusher.flush.
 */
package appevents

enum class FlushReason { EXPLICIT, TIMER }
