/*
 * Gson-parsed counts of pending and overdue tasks, both required integers.
 */
package cn.belmedex.mtclab.data.model

import com.google.gson.annotations.SerializedName

data class TaskStats(
    @SerializedName("pending")
    val pending: Int,
    @SerializedName("overdue")
    val overdue: Int
)
