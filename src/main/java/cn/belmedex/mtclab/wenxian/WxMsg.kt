/*
 * One chat message: role and text, with optional quote, page and flags.
 */
package cn.belmedex.mtclab.wenxian

data class WxMsg(
    val id: Int? = null,
    val role: String,
    val content: String,
    val quote: String? = null,
    val page: Int? = null,
    val images: Int? = null,
    val deep: Boolean? = null,
)
