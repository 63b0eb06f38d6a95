/*
 * Wraps a list of results. As a data class, two lists are equal when their items are.
 */
package results

data class ResultList(val items: List<Any?>)
