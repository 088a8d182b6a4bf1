package cn.belmedex.mtclab.data.model

import com.google.gson.annotations.SerializedName

/**
 * 实验下单单据模型
 */
data class ExperimentOrder(
    @SerializedName("id")                 val id: Int,
    @SerializedName("order_type")         val orderType: String,
    @SerializedName("order_type_display") val orderTypeDisplay: String,
    @SerializedName("experimenter")       val experimenter: UserBasic? = null,
    @SerializedName("experimenter_name")  val experimenterName: String? = null,
    @SerializedName("created_at")         val createdAt: String,

    @SerializedName("service_provider")   val serviceProvider: String? = null,
    @SerializedName("order_number")       val orderNumber: String? = null,

    @SerializedName("purpose")            val purpose: String? = null,
    @SerializedName("amount")             val amount: Double? = null,
    @SerializedName("file_count")         val fileCount: Int = 0,
    @SerializedName("files")              val files: List<ExperimentOrderFile>? = null
)
