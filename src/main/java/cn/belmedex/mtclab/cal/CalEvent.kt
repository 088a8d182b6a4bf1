/*
 * Calendar event record in which every property has a default, so an instance can be built with no
 * arguments.
 */
package cn.belmedex.mtclab.cal

data class CalEvent(
    val id: Int = 0,
    val title: String = "",
    val description: String = "",
    val start: Long = 0L,
    val end: Long = 0L,
    val creator: CalPerson = CalPerson(),
    val participants: List<CalPerson> = emptyList(),
    val completed: Boolean = false,
    val can_edit: Boolean = false,
    val can_delete: Boolean = false,
)
