/*
 * Gson model of the dashboard summary, with one nested stats object per JSON key.
 */
package cn.belmedex.mtclab.data.model

import com.google.gson.annotations.SerializedName

/**
 * Only labReports is nullable with a null default, so a reply that lacks lab_reports still maps.
 */
data class DashboardStats(
    @SerializedName("articles") val articles: ArticleStats,
    @SerializedName("experiments") val experiments: ExperimentStats,
    @SerializedName("papers") val papers: PaperStats,
    @SerializedName("tasks") val tasks: TaskStats,
    @SerializedName("notices") val notices: NoticeStats,
    @SerializedName("attendance") val attendance: AttendanceStats,
    @SerializedName("lab_reports") val labReports: LabReportStats? = null,
)
