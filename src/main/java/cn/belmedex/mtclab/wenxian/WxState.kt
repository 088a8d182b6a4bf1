package cn.belmedex.mtclab.wenxian

// 文献库概览状态：文件夹、计数、存储用量与标签
data class WxState(
    val folders: List<WxFolder>?,
    val total: Int?, val unfiled: Int?, val starred: Int?,
    val used: Long?, val quota: Long?,
    val tags: List<String>?,

)
