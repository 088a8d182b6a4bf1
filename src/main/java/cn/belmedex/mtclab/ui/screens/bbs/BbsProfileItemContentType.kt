/*
 * Looks up the item at a lazy list index and returns contentType applied to it.
 */
package cn.belmedex.mtclab.ui.screens.bbs

internal class BbsProfileItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
