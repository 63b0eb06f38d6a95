/*
 * send passes the channel name, the encoded bytes and an optional callback for the reply.
 * MessageChannel builds both the bytes and the callback.
 */
package messaging

import java.nio.ByteBuffer

/** The Flutter engine's messenger: sends encoded messages to the Dart side on named channels. */
interface BinaryChannelMessenger {
    fun interface BinaryReply {
        /** [reply] is null when nothing on the Dart side listens on the channel. */
        fun reply(reply: ByteBuffer?)
    }

    fun send(channel: String, message: ByteBuffer?, callback: BinaryReply?)
}
