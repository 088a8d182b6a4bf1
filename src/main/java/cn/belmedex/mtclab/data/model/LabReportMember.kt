/*
 * One member's report status, read by Gson from JSON under each annotation's snake_case key.
 */
package cn.belmedex.mtclab.data.model

import com.google.gson.annotations.SerializedName

/**
 * Gson can leave me null when its key is absent, so treat null like false.
 */
data class LabReportMember(
    @SerializedName("name") val name: String,
    @SerializedName("grade") val grade: String?,
    @SerializedName("linked") val linked: Boolean,
    @SerializedName("this_week") val thisWeek: Int,
    @SerializedName("missing") val missing: Int,
    @SerializedName("ok") val ok: Boolean,
    @SerializedName("docs") val docs: List<LabReportDoc>?,
    @SerializedName("me") val me: Boolean? = false
)
