package cn.belmedex.mtclab.cal

/**
 * 日历里的一个人（创建者、参与者、可选用户）。[emails] (label → address) is optional; the
 * participant picker searches it along with [displayName].
 */
data class CalPerson(
    val id: Int = 0,
    val name: String = "",
    val avatar: String = "",
    val emails: Map<String, String> = emptyMap(),
) {
    /** The name shown and searched in the picker. */
    val displayName: String get() = name
}
