/*
 * One event's payload and metadata. A copy with new metadata leaves the original unchanged.
 */
package transport

data class TransportEvent(val payload: String, val metadata: Map<String, String> = emptyMap())
