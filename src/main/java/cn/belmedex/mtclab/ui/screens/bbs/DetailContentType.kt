/*
 * Adapts a per-item contentType lambda into a lookup by list index.
 */
package cn.belmedex.mtclab.ui.screens.bbs

internal class DetailContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : Function1<Int, Any?> {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
