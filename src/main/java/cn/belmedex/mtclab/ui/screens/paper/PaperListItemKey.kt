/*
 * Turns an item-based key lambda into the index-based form, so each row is keyed by its paper and
 * not by its position.
 */
package cn.belmedex.mtclab.ui.screens.paper

import cn.belmedex.mtclab.data.model.Paper

internal class PaperListItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Paper>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        val paper = items[index]
        return key(paper)
    }
}
