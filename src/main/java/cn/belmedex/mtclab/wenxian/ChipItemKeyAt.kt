/*
 * Turns an index into the key of the item at that index.
 */
package cn.belmedex.mtclab.wenxian

class ChipItemKeyAt(
    private val key: (item: Any) -> Any,
    private val items: kotlin.collections.List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
