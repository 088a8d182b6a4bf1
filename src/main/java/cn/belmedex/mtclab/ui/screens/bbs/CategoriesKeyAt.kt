/*
 * Turns a per-category key function into a lookup by list index.
 */
package cn.belmedex.mtclab.ui.screens.bbs

import cn.belmedex.mtclab.bbs.BCategory

private class CategoriesKeyAt(
    private val key: (BCategory) -> Any,
    private val items: List<BCategory>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
