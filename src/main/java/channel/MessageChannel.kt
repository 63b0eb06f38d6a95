/*
 * Wraps a binary messenger with a codec. send encodes the message, and reply bytes are decoded
 * before the caller's Reply sees them.
 */
package channel

import messaging.BinaryChannelMessenger

/** A named channel to the Dart side; messages and replies go through [codec]. */
class MessageChannel(val messenger: BinaryChannelMessenger, val name: String, val codec: MessageCodec) {
    fun interface Reply {
        fun reply(message: Any?)
    }

    fun send(message: Any?, reply: Reply?) {
        // With a null reply no callback is passed, so any answer from the other side is dropped.
        val binaryReply = reply?.let { BinaryChannelMessenger.BinaryReply { bytes -> it.reply(codec.decode(bytes)) } }
        messenger.send(name, codec.encode(message), binaryReply)
    }
}
