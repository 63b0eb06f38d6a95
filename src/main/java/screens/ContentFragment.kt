/*
 * content is null until reload runs, and each reload calls source again.
 */
package screens

/** Shows what its [source] loads. */
class ContentFragment(val source: () -> String) {
    var content: String? = null

    fun reload() {
        content = source()
    }
}
