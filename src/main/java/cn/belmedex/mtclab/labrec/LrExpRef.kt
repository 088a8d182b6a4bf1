package cn.belmedex.mtclab.labrec

// 实验引用（轻量）
data class LrExpRef(val id: Int, val title: String, val start: String?, val end: String?,
                    val owner: LrUser?)
