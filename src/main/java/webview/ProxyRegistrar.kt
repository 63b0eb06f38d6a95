/*
 * Encodes channel messages to and from the Dart side as a one-element JSON array in UTF-8. Null,
 * strings, numbers, booleans and lists map to JSON, and every other object maps to a numeric id.
 * getCodec always returns the same codec, so every channel built with it shares one id table.
 */
package webview

import channel.MessageCodec
import messaging.BinaryChannelMessenger
import org.json.JSONArray
import org.json.JSONObject
import java.nio.ByteBuffer
import java.util.IdentityHashMap

/** Sends to the Dart side through [binaryMessenger]; objects that Dart proxies travel as instance ids it keeps. */
class ProxyRegistrar(val binaryMessenger: BinaryChannelMessenger) {
    /**
     * Keyed by identity rather than equals, so two equal but distinct objects get different ids.
     * Ids are 0, 1, 2 in order of first sight, and an object keeps its id on later encodes.
     * Nothing in this class removes an entry.
     */
    private val instanceIds = IdentityHashMap<Any, Long>()

    /** Writes a message as UTF-8 JSON: plain values as themselves, lists as arrays, other objects as their ids. */
    private val codec = object : MessageCodec {
        // The value is wrapped in a one-element array so that a bare scalar still forms a JSON
        // document; the string hi becomes the bytes of ["hi"].
        override fun encode(message: Any?): ByteBuffer =
            ByteBuffer.wrap(JSONArray().put(toJson(message)).toString().toByteArray(Charsets.UTF_8))

        // Reads element 0 back, and a null buffer decodes to null. Ids come back as plain numbers,
        // not as the objects they were made from.
        override fun decode(bytes: ByteBuffer?): Any? =
            bytes?.let { fromJson(JSONArray(Charsets.UTF_8.decode(it).toString()).get(0)) }
    }

    fun getCodec(): MessageCodec = codec

    /**
     * Recurses into lists, so nested lists keep their shape. Maps and arrays are not Lists, so
     * they become ids like any other object.
     */
    private fun toJson(value: Any?): Any = when (value) {
        // JSONObject.NULL keeps the slot in the array where a Kotlin null would be.
        null -> JSONObject.NULL
        is String, is Number, is Boolean -> value
        is List<*> -> JSONArray(value.map(::toJson))
        else -> synchronized(instanceIds) { instanceIds.getOrPut(value) { instanceIds.size.toLong() } }
    }

    /**
     * Reverses toJson for the shapes JSON can carry: NULL back to null and arrays back to Kotlin
     * lists, recursively. Numbers stay whatever org.json parsed them as, so an id written as a
     * Long may come back as an Integer.
     */
    private fun fromJson(value: Any?): Any? = when (value) {
        JSONObject.NULL -> null
        is JSONArray -> List(value.length()) { fromJson(value.get(it)) }
        else -> value
    }
}
