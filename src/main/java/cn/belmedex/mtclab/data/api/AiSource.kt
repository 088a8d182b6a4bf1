/*
 * Describes one source in AiChatData.sources; the JSON key article_id maps to articleId.
 */
package cn.belmedex.mtclab.data.api

import com.google.gson.annotations.SerializedName

data class AiSource(
    @SerializedName("article_id")
    val articleId: Int? = null,
    val title: String = "",
    val url: String? = null
)
