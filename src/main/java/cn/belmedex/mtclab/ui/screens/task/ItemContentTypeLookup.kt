/*
 * Turns a per-item content-type function into a lookup by list index, so an out-of-range index
 * throws.
 */
package cn.belmedex.mtclab.ui.screens.task

internal class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
