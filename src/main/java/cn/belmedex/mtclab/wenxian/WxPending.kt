package cn.belmedex.mtclab.wenxian

/**
 * 待提交的摘录：原文 [quote] 与所在页码 [page]（可为空）。
 */
data class WxPending(
    val quote: String = "",
    val page: Int? = null,
)
