package cn.belmedex.mtclab.data.model

import com.google.gson.annotations.SerializedName

/** A file attached to an experiment order. */
data class ExperimentOrderFile(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("file") val file: String = "",
    @SerializedName("file_name") val fileName: String = "",
    @SerializedName("uploaded_at") val uploadedAt: String = ""
)
