/*
 * Turns a per-item contentType lambda into a lookup by index into the reply list.
 */
package cn.belmedex.mtclab.ui.screens.bbs

internal class ReplyContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : Function1<Int, Any?> {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
