/*
 * Turns a content-type function on kind strings into a lookup by list index.
 */
package cn.belmedex.mtclab.ui.screens.bbs

private class KindTabsTypeAt(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
