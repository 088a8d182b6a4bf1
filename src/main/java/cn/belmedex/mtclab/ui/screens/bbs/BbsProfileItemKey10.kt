/*
 * Gives the list key for an index by applying key to the item at that index.
 */
package cn.belmedex.mtclab.ui.screens.bbs

class BbsProfileItemKey10(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
