package cn.belmedex.mtclab.data.model

import com.google.gson.annotations.SerializedName

data class ExperimentStats(
    @SerializedName("total")
    val total: Int
)
