/*
 * Carries one total count, which Gson fills from the JSON field "total".
 */
package cn.belmedex.mtclab.data.model

import com.google.gson.annotations.SerializedName

data class PaperStats(
    @SerializedName("total") val total: Int
)
