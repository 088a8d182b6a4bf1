/*
 * Gson-serialized reply payload pairing an integer comment field with text content.
 */
package cn.belmedex.mtclab.data.model

import com.google.gson.annotations.SerializedName

data class ReplyRequest(
    @SerializedName("comment") val comment: Int,
    @SerializedName("content") val content: String
)
