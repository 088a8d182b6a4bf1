/*
 * Pairs an id with a name from JSON; both default to 0 and an empty string.
 */
package cn.belmedex.mtclab.data.model

import com.google.gson.annotations.SerializedName

data class ParticipantInfo(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("name") val name: String = ""
)
