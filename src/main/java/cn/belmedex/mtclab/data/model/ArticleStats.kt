package cn.belmedex.mtclab.data.model

import com.google.gson.annotations.SerializedName

/**
 * 文章统计模型
 */
data class ArticleStats(
    @SerializedName("total")
    val total: Int,

    @SerializedName("unread")
    val unread: Int
)
