/*
 * Maps one attendance entry from JSON through SerializedName keys; the key user, for example,
 * becomes userId.
 */
package cn.belmedex.mtclab.data.api

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable with a null default, so an absent JSON key yields null; dates remain
 * unparsed strings.
 */
data class AttendanceRecord(
    @SerializedName("id") val id: Int? = null,
    @SerializedName("user") val userId: Int? = null,
    @SerializedName("user_name") val userName: String? = null,
    @SerializedName("start_date") val startDate: String? = null,
    @SerializedName("end_date") val endDate: String? = null,
    @SerializedName("period_display") val periodDisplay: String? = null,
    @SerializedName("attendance_hours") val attendanceHours: Double? = null,
    @SerializedName("total_hours") val totalHours: Double? = null,
    @SerializedName("is_qualified") val isQualified: Boolean? = null,
    @SerializedName("status_display") val statusDisplay: String? = null,
    @SerializedName("status_color") val statusColor: String? = null
)
