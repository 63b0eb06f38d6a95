/*
 * MessageChannel calls encode on outgoing messages and decode on the replies.
 */
package channel

import java.nio.ByteBuffer

/** Turns messages into bytes for a channel, and back. */
interface MessageCodec {
    fun encode(message: Any?): ByteBuffer?
    fun decode(bytes: ByteBuffer?): Any?
}
