package cn.belmedex.mtclab.cal

/** 日历里的一个人（创建者、参与者、可选用户）。 */
data class CalPerson(val id: Int = 0, val name: String = "", val avatar: String = "")
