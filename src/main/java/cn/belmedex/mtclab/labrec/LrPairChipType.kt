/*
 * Resolves a chip index to the content type of its kind and label pair, which may be null.
 */
package cn.belmedex.mtclab.labrec

internal class LrPairChipType(
    private val contentType: (Pair<String, String>) -> Any?,
    private val items: List<Pair<String, String>>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
