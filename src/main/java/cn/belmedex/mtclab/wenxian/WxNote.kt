/*
 * Note record where every field except the numeric id may be null.
 */
package cn.belmedex.mtclab.wenxian

data class WxNote(
    val id: Int,
    val title: String?,
    val body: String?,
    val ai: Boolean?,
    val updated: String?,
    val chars: Int?,
    val mine: Boolean?,
    val author: String?,
)
