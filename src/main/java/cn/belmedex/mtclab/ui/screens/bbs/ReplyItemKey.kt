/*
 * Looks up the reply list item at an index and returns its key.
 */
package cn.belmedex.mtclab.ui.screens.bbs

internal class ReplyItemKey(
    private val key: (Any?) -> Any,
    private val items: List<*>,
) : Function1<Int, Any> {
    override fun invoke(i: Int): Any = key(items[i])
}
