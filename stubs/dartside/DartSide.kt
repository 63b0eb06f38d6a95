// Stand-in for the Flutter engine's Dart side: each channel is answered by the handler registered for it,
// and with null when none is.
package dartside

import messaging.BinaryChannelMessenger
import java.nio.ByteBuffer

class DartSide : BinaryChannelMessenger {
    val handlers = HashMap<String, (ByteBuffer?) -> ByteBuffer?>()

    override fun send(channel: String, message: ByteBuffer?, callback: BinaryChannelMessenger.BinaryReply?) {
        val reply = handlers[channel]?.invoke(message)
        // Replies at once on the caller's thread, while Flutter replies later, on the platform
        // thread.
        callback?.reply(reply)
    }
}
