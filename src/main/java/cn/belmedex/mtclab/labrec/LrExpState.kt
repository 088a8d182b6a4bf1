package cn.belmedex.mtclab.labrec

// 实验页状态
data class LrExpState(
    val exp: LrExp? = null,
    val loading: Boolean = true,
    val error: String? = null
)
