/*
 * A null check for Java callers. A value that is not null passes with no effect.
 */
package shared

import java.util.Objects

object Outlines {
    /** Throws NullPointerException when [value] is null. */
    @JvmStatic
    fun check(value: Any?) {
        Objects.requireNonNull(value)
    }
}
