package support

import org.json.JSONArray
import org.json.JSONObject

/**
 * Converts between JSON and Kotlin collections in both directions.
 */
object JsonUtils {
    @JvmStatic
    fun mapToJson(map: Map<String, *>): String = JSONObject(map).toString()

    /** The object's entries, JSON null as null. */
    @JvmStatic
    fun jsonToMap(json: JSONObject): Map<String, Any?> {
        val map = LinkedHashMap<String, Any?>()
        // Example: {"a":null,"b":1} gives a mapped to null and b mapped to 1. Nested objects stay
        // JSONObjects.
        for (key in json.keys()) map[key] = json.get(key).takeUnless { it == JSONObject.NULL }
        return map
    }

    @JvmStatic
    fun jsonArrayToList(array: JSONArray): List<Any?> = List(array.length()) { array.get(it) }
}
