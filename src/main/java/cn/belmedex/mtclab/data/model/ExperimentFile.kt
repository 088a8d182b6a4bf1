package cn.belmedex.mtclab.data.model

import com.google.gson.annotations.SerializedName

/**
 * 实验附件文件模型
 */
data class ExperimentFile(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("file") val file: String = "",
    @SerializedName("file_name") val fileName: String = "",
    @SerializedName("uploaded_at") val uploadedAt: String = ""
)
