/* STAND-IN for the lab server's data (see StubServer.kt): in memory, seeded with a little of its own. */
package stubs.server

import java.security.SecureRandom

class User(
    val id: Int,
    val username: String,
    val password: String,
    val email: String,
    val lastName: String,
    val firstName: String,
    val staff: Boolean = false,
    /** Signs in in two steps: password, then a code sent by e-mail. */
    val emailOtp: Boolean = false,
) {
    fun json(): Map<String, Any?> = mapOf(
        "id" to id, "username" to username, "email" to email,
        "first_name" to firstName, "last_name" to lastName, "display_name" to lastName + firstName,
        "is_staff" to staff, "profile" to mapOf("avatar" to null),
    )
}

/** A notice addressed to one user. */
class Notice(val id: Int, val to: Int, val title: String, val content: String, val created: String, var read: Boolean = false) {
    fun json() = mapOf("id" to id, "title" to title, "content" to content, "is_read" to read, "created" to created)
}

/** Something a user posted, listed in "最近动态" (type article/experiment/task/paper). */
class Activity(val type: String, val id: Int, val title: String, val author: String, val time: String) {
    fun json() = mapOf("type" to type, "id" to id, "title" to title, "author" to author, "time" to time)
}

class Db {
    private val random = SecureRandom()

    val chat = ChatData()
    val account = AccountData()
    val content = ContentData()
    val lab = LabData()
    val calendar = CalendarData()
    val forum = ForumData()
    val labrec = LabRecData()
    val wenxian = WenxianData()
    val sciAiHub = SciAiHubData()

    val notices = mutableListOf(
        Notice(1, 1, "组会通知", "本周五下午三点在 302 开组会。", "2026-12-14T09:00:00+08:00"),
        Notice(2, 1, "仪器预约", "共聚焦显微镜下周维护，请提前预约。", "2026-12-15T10:30:00+08:00"),
        Notice(3, 2, "组会通知", "本周五下午三点在 302 开组会。", "2026-12-14T09:00:00+08:00"),
    )

    val activities = mutableListOf(
        Activity("article", 1, "单细胞测序数据的质控流程", "张伟", "2026-12-15T16:20:00+08:00"),
        Activity("experiment", 1, "HEK293 转染效率对比", "李娜", "2026-12-15T11:05:00+08:00"),
        Activity("task", 1, "整理本月试剂库存", "张伟", "2026-12-14T18:40:00+08:00"),
        Activity("paper", 1, "CRISPR screening in organoids", "李娜", "2026-12-13T08:15:00+08:00"),
    )

    val users = mutableListOf(
        User(1, "zhangwei", "lab-pass-1", "zhangwei@lab.example", "张", "伟", staff = true),
        User(2, "lina", "lab-pass-2", "lina@lab.example", "李", "娜", emailOtp = true),
        User(3, "wangfang", "lab-pass-3", "wangfang@lab.example", "王", "芳"),
    )

    /** token -> user id */
    val tokens = mutableMapOf<String, Int>()

    /** username -> the e-mail code last sent */
    val otpCodes = mutableMapOf<String, String>()

    fun userByToken(token: String): User? = tokens[token]?.let { id -> users.firstOrNull { it.id == id } }

    fun issueToken(user: User): String {
        val t = ByteArray(20).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        tokens[t] = user.id
        return t
    }

    /** "Sends" a 6-digit code by e-mail: kept here, and printed for a person running the server. */
    fun sendOtp(user: User): String {
        val code = (random.nextInt(900000) + 100000).toString()
        otpCodes[user.username] = code
        println("stub server: e-mail code for ${user.username}: $code")
        return code
    }
}
