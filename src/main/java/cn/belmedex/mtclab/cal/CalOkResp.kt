package cn.belmedex.mtclab.cal

/** 只有成败与错误文字的日历返回（删除日程；也用来读错误响应体）。 */
data class CalOkResp(val ok: Boolean = false, val error: String? = null)
