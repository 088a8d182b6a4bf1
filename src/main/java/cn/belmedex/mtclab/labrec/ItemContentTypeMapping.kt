/*
 * Turns a per-item content-type function into one that takes a list index.
 */
package cn.belmedex.mtclab.labrec

internal class ItemContentTypeMapping<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return contentType(items.get(i))
    }
}
