/*
 * Maps a list index to its student's content type by applying contentType to items[index].
 */
package cn.belmedex.mtclab.ui.screens.team

import cn.belmedex.mtclab.data.model.TeamStudent

class StudentItemsContentType(
    private val contentType: (TeamStudent) -> Any?,
    private val items: List<TeamStudent>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
