package cn.belmedex.mtclab.bbs

/** 公开作者简介。 */
data class BUser(val id: Int = 0, val name: String? = null,
                 val avatar: String? = null, val bot: Boolean? = null)
