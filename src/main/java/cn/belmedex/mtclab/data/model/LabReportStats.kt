package cn.belmedex.mtclab.data.model

import com.google.gson.annotations.SerializedName

// ========== 报告统计/列表相关 ==========
data class LabReportStats(
    @SerializedName("linked") val linked: Boolean,
    @SerializedName("this_week") val thisWeek: Int,
    @SerializedName("required") val required: Int,
    @SerializedName("missing") val missing: Int,
    @SerializedName("total") val total: Int? = null,
    @SerializedName("label") val label: String,
    @SerializedName("start") val start: String,
    @SerializedName("end") val end: String,
    @SerializedName("days_left") val daysLeft: Int,
    @SerializedName("docs") val docs: List<LabReportDoc>?,
    @SerializedName("admin") val admin: Boolean? = false,
    @SerializedName("not_submitted") val notSubmitted: Int? = null,
    @SerializedName("submitted") val submitted: Int? = null,
    @SerializedName("members_total") val membersTotal: Int? = null,
    @SerializedName("members") val members: List<LabReportMember>? = null,
    @SerializedName("is_su") val isSu: Boolean? = null,
    @SerializedName("me") val me: LabReportMe? = null,
    @SerializedName("error") val error: String? = null
)
