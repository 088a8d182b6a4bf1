/*
 * Maps a list index to its student's key; an index outside items throws.
 */
package cn.belmedex.mtclab.ui.screens.team

import cn.belmedex.mtclab.data.model.TeamStudent

class StudentItemsKey(
    private val key: (TeamStudent) -> Any,
    private val items: List<TeamStudent>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
