/*
 * Adapts a per-item key lambda into an index-based lookup over items.
 */
package cn.belmedex.mtclab.ui.screens.bbs

internal class ItemKeyFunction(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
