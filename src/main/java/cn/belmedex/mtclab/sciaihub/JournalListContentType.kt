/*
 * Returns contentType of the item at a given index; an out-of-range index throws.
 */
package cn.belmedex.mtclab.sciaihub

internal class JournalListContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
