/*
 * Turns a per-category content-type function into a lookup by list index, whose results may be
 * null.
 */
package cn.belmedex.mtclab.ui.screens.bbs

import cn.belmedex.mtclab.bbs.BCategory

private class CategoriesTypeAt(
    private val contentType: (BCategory) -> Any?,
    private val items: List<BCategory>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
