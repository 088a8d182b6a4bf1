package cn.belmedex.mtclab.cal

/** calendar/events/ 的返回：时间范围内的日程。 */
data class CalEventsResp(val ok: Boolean = false, val events: List<CalEvent> = emptyList(), val error: String? = null)
