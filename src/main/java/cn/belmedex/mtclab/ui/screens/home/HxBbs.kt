/*
 * Describes the forum entry carried in HomeExtra.bbs_hot, with a default value for every field.
 */
package cn.belmedex.mtclab.ui.screens.home

data class HxBbs(
    val id: Int = 0,
    val title: String = "",
    val replies: Int = 0,
    val path: String = "",
)
