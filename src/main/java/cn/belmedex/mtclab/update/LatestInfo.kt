/*
 * Describes one release for Gson to fill: version, download URL, hash, size, notes and date, each
 * defaulting to zero or empty.
 */
package cn.belmedex.mtclab.update

import com.google.gson.annotations.SerializedName

data class LatestInfo(
    @SerializedName("versionCode") val versionCode: Int = 0,
    @SerializedName("versionName") val versionName: String = "",
    val url: String = "",
    val sha256: String = "",
    val size: Long = 0,
    val notes: String = "",
    val date: String = "",
)
