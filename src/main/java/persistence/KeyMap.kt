/*
 * toMap returns a copy in insertion order, so later changes to keys don't show in it.
 */
package persistence

/** Custom keys and their values. */
class KeyMap(val keys: MutableMap<String, String> = LinkedHashMap()) {
    fun toMap(): Map<String, String> = LinkedHashMap(keys)
}
