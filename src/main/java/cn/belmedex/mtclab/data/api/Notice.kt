package cn.belmedex.mtclab.data.api

import com.google.gson.annotations.SerializedName

/** A notice addressed to the signed-in user. */
data class Notice(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("title") val title: String = "",
    @SerializedName("content") val content: String? = null,
    @SerializedName("is_read") val isRead: Boolean = false,
    @SerializedName("created") val created: String = ""
)
