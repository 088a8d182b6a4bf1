package cn.belmedex.mtclab.data.model

import com.google.gson.annotations.SerializedName

/** The signed-in user's own lab-report row. */
data class LabReportMe(
    @SerializedName("name") val name: String = "",
    @SerializedName("this_week") val thisWeek: Int = 0,
    @SerializedName("missing") val missing: Int = 0,
    @SerializedName("ok") val ok: Boolean = false
)
