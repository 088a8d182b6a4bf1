/*
 * Turns an index into the content type of the item at that index.
 */
package cn.belmedex.mtclab.wenxian

class ChipItemContentTypeAt(
    private val contentType: (item: Any) -> Any?,
    private val items: kotlin.collections.List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
