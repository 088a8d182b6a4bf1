package cn.belmedex.mtclab.data.model

import com.google.gson.annotations.SerializedName

/**
 * 实验评论模型（含回复）
 */
data class ExperimentComment(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("teacher") val teacher: UserBasic = UserBasic(),
    @SerializedName("content") val content: String = "",
    @SerializedName("created_at") val createdAt: String = "",
    @SerializedName("comment_type") val commentType: String = "",
    @SerializedName("comment_type_display") val commentTypeDisplay: String = "",
    @SerializedName("replies") val replies: List<ExperimentCommentReply> = emptyList()
)
