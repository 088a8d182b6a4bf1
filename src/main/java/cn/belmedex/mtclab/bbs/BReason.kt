package cn.belmedex.mtclab.bbs

// Reason
data class BReason(val key: String = "", val name: String = "")
