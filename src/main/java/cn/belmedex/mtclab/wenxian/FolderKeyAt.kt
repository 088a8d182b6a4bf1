/*
 * Wraps a per-item key function as a lookup by index into items.
 */
package cn.belmedex.mtclab.wenxian

class FolderKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
