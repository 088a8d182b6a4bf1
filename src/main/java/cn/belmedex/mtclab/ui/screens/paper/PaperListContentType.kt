/*
 * Turns an item-based contentType lambda into the index-based form by first looking up the paper
 * in items.
 */
package cn.belmedex.mtclab.ui.screens.paper

import cn.belmedex.mtclab.data.model.Paper

internal class PaperListContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Paper>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val paper = items[index]
        return contentType(paper)
    }
}
