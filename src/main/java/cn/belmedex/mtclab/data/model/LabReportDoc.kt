package cn.belmedex.mtclab.data.model

import com.google.gson.annotations.SerializedName

/** One submitted lab-report document. */
data class LabReportDoc(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("title") val title: String = "",
    @SerializedName("url") val url: String? = null,
    @SerializedName("created") val created: String? = null
)
