/*
 * Turns an essay-based key function into an index-based one via items[index].
 */
package cn.belmedex.mtclab.ui.screens.team

import cn.belmedex.mtclab.data.model.Essay

class EssayItemsKey(
    private val key: (Essay) -> Any,
    private val items: List<Essay>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
