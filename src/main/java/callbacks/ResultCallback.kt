/*
 * A single-method callback that takes a finished ResultList. A lambda can implement it.
 */
package callbacks

import results.ResultList

fun interface ResultCallback {
    fun accept(results: ResultList)
}
