/*
 * Builds a read-only list from varargs for Java callers. Null items are kept.
 */
package collect

object Lists {
    @JvmStatic
    fun of(vararg items: Any?): List<Any?> = listOf(*items)
}
