package cn.belmedex.mtclab.data.model

import com.google.gson.annotations.SerializedName

/**
 * 考勤统计数据模型
 */
data class AttendanceStats(
    @SerializedName("last_week_hours")
    val lastWeekHours: Double,  // 上周（统计前一周）的打卡小时数

    @SerializedName("qualified")
    val qualified: Boolean  // 是否达标
)
