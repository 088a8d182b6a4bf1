package cn.belmedex.mtclab.sciaihub

/** 详情页：从文章 id 拉到的完整内容 + (re)生成 AI 点评的状态 */
data class SahDetailState(
    val a: SahArticle? = null,
    val loading: Boolean = true,
    val error: String? = null,
    val generating: Boolean = false,
)
