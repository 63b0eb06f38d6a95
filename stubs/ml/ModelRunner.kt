// Stand-in for the app-event prediction model that a server delivers: plain keyword rules on the text feature.
package ml

object ModelRunner {
    /**
     * Only the text decides the label, and task and dense are ignored, though the real model also
     * reads the dense features.
     */
    private val rules = listOf(
        "add_to_cart" to listOf("cart", "basket"),
        "purchase" to listOf("buy", "purchase", "checkout", "pay"),
        "complete_registration" to listOf("sign up", "register", "create account"),
        "search" to listOf("search", "find")
    )

    /** One label per row: the first rule with a keyword in that row's text, else "other". */
    @JvmStatic
    fun predict(task: ModelTask, dense: Array<FloatArray>, texts: Array<String>): Array<String>? =
        Array(texts.size) { row ->
            rules.firstOrNull { (_, words) -> words.any { texts[row].contains(it) } }?.first ?: "other"
        }
}
