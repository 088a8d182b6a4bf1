package cn.belmedex.mtclab.data.model

import com.google.gson.annotations.SerializedName

/** A task; `state` is the number the `tasks/?state=` filter takes. */
data class Task(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("title") val title: String = "",
    @SerializedName("body") val body: String? = null,
    @SerializedName("state") val state: Int = 0,
    @SerializedName("end_time") val endTime: String? = null,
    @SerializedName("result") val result: String? = null,
    @SerializedName("created") val created: String = "",
    @SerializedName("can_edit") val canEdit: Boolean = false
)
