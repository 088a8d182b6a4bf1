/*
 * Gson-mapped recent activity entry: type, title, author and time as strings, plus an integer id.
 */
package cn.belmedex.mtclab.data.model

import com.google.gson.annotations.SerializedName

data class RecentActivity(
    @SerializedName("type") val type: String,
    @SerializedName("title") val title: String,
    @SerializedName("author") val author: String,
    @SerializedName("time") val time: String,
    @SerializedName("id") val id: Int
)
