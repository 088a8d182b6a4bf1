/*
 * Turns a per-item key function into a lookup by list index; out-of-range indexes throw.
 */
package cn.belmedex.mtclab.ui.screens.task

internal class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
