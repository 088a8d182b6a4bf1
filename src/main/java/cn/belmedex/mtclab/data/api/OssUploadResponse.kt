package cn.belmedex.mtclab.data.api

import com.google.gson.annotations.SerializedName

/** What `upload/oss/` answers for one stored file. */
data class OssUploadResponse(
    @SerializedName("filename") val filename: String = "",
    @SerializedName("url") val url: String = "",
    @SerializedName("size") val size: Long = 0
)
