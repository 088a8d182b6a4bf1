/*
 * Returns the key that key computes for the item at an index.
 */
package cn.belmedex.mtclab.cal

class MonthKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(p1: Int): Any = key(items[p1])
}
