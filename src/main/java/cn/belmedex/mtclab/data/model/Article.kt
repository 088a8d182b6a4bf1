package cn.belmedex.mtclab.data.model

import com.google.gson.annotations.SerializedName

/**
 * 文章模型
 */
data class Article(
    @SerializedName("id")
    val id: Int,

    @SerializedName("title")
    val title: String,

    @SerializedName("body")
    val body: String? = null,

    @SerializedName("author")
    val authorId: Int,

    @SerializedName("author_name")
    val authorName: String,

    @SerializedName("author_avatar")
    val authorAvatar: String? = null,

    @SerializedName("column")
    val columnId: Int? = null,

    @SerializedName("column_name")
    val columnName: String? = null,

    @SerializedName("avatar")
    val avatar: String? = null,

    @SerializedName("tags")
    val tags: List<String> = emptyList(),

    @SerializedName("total_views")
    val totalViews: Int = 0,

    @SerializedName("likes")
    val likes: Int = 0,

    @SerializedName("created")
    val created: String,

    @SerializedName("updated")
    val updated: String,

    @SerializedName("article_type")
    val articleType: String? = null,

    @SerializedName("is_read")
    val isRead: Boolean = false,

    @SerializedName("can_edit")
    val canEdit: Boolean = false,

    @SerializedName("excerpt")
    val excerpt: String? = null
)
