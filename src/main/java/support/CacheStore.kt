/*
 * trim removes entries from the front of the insertion order. For example, limit 2 with keys a, b
 * and c leaves b and c. Adding an entry does not trim by itself.
 */
package support

/** Entries in insertion order, kept to [limit] by [trim]. */
class CacheStore(val limit: Int) {
    val entries = LinkedHashMap<String, Any?>()

    companion object {
        /** Drops the oldest entries above the store's limit. */
        @JvmStatic
        fun trim(store: CacheStore) {
            val keys = store.entries.keys.iterator()
            while (store.entries.size > store.limit) {
                keys.next()
                keys.remove()
            }
        }
    }
}
