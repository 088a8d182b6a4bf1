package cn.belmedex.mtclab.data.model

import com.google.gson.annotations.SerializedName

data class Student(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("name") val name: String = "",
    @SerializedName("group") val group: Int? = null
)
