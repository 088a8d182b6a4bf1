/*
 * Turns a per-essay content-type function into a per-index one by reading items[index] first.
 */
package cn.belmedex.mtclab.ui.screens.team

import cn.belmedex.mtclab.data.model.Essay

class EssayItemsContentType(
    private val contentType: (Essay) -> Any?,
    private val items: List<Essay>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
