/*
 * Holds the unread count, which Gson reads from the JSON field "unread".
 */
package cn.belmedex.mtclab.data.model

import com.google.gson.annotations.SerializedName

data class NoticeStats(
    @SerializedName("unread") val unread: Int
)
