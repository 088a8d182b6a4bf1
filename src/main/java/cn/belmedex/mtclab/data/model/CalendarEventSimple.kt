package cn.belmedex.mtclab.data.model

import com.google.gson.annotations.SerializedName

/** A calendar entry as `events/calendar/` lists it; `start_time` is ISO, date first. */
data class CalendarEventSimple(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("title") val title: String = "",
    @SerializedName("status") val status: String? = null,
    @SerializedName("start_time") val startTime: String? = null,
    @SerializedName("end_time") val endTime: String? = null
)
