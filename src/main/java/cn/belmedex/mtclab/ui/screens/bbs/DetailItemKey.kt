/*
 * Maps a list index to the key a per-item lambda gives.
 */
package cn.belmedex.mtclab.ui.screens.bbs

internal class DetailItemKey(
    private val key: (Any?) -> Any,
    private val items: List<*>,
) : Function1<Int, Any> {
    override fun invoke(i: Int): Any = key(items[i])
}
