package cn.belmedex.mtclab.data.model

import com.google.gson.annotations.SerializedName

/**
 * 评论回复模型
 */
data class ExperimentCommentReply(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("user") val user: UserBasic = UserBasic(),
    @SerializedName("content") val content: String = "",
    @SerializedName("created_at") val createdAt: String = ""
)
