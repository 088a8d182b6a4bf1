package cn.belmedex.mtclab.cal

/** 日历用户列表返回:自己(me)+ 用户列表(users)。 */
data class CalUsersResp(
    val ok: Boolean = false,
    val me: Int = 0,
    val users: List<CalPerson> = emptyList(),
    val error: String? = null,
)
