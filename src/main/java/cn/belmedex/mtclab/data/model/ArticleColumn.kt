package cn.belmedex.mtclab.data.model

import com.google.gson.annotations.SerializedName

/**
 * 专栏模型
 */
data class ArticleColumn(
    @SerializedName("id")
    val id: Int,

    @SerializedName("title")
    val title: String,

    @SerializedName("created")
    val created: String,

    @SerializedName("article_count")
    val articleCount: Int = 0
)
