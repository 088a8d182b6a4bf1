package cn.belmedex.mtclab.data.model

import com.google.gson.annotations.SerializedName

/** A calendar event in full, with the keys the legacy create/update request sends. */
data class CalendarEvent(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("title") val title: String = "",
    @SerializedName("description") val description: String? = null,
    @SerializedName("start_time") val startTime: String? = null,
    @SerializedName("end_time") val endTime: String? = null,
    @SerializedName("status") val status: String? = null,
    @SerializedName("participants") val participants: List<UserBasic>? = null,
    @SerializedName("can_edit") val canEdit: Boolean = false
)
