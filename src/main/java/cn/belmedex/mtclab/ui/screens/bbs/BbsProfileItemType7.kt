/*
 * Turns an index into a content type by calling contentType on items at that index, which may
 * return null.
 */
package cn.belmedex.mtclab.ui.screens.bbs

class BbsProfileItemType7(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
