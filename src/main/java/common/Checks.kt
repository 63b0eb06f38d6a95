/*
 * Argument checks. For example, both null and "" fail requireNotEmpty, while " " passes.
 */
package common

object Checks {
    /** Throws IllegalArgumentException with [message] when [value] is null or empty. */
    @JvmStatic
    fun requireNotEmpty(message: String, value: String?) {
        if (value.isNullOrEmpty()) throw IllegalArgumentException(message)
    }
}
