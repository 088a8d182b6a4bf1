package cn.belmedex.mtclab.data.model

import com.google.gson.annotations.SerializedName

/** A comment on an article. */
data class Comment(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("article") val article: Int = 0,
    @SerializedName("author_name") val authorName: String? = null,
    @SerializedName("content") val content: String = "",
    @SerializedName("created") val created: String = ""
)
