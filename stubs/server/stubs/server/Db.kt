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

class Db {
    private val random = SecureRandom()

    val users = mutableListOf(
        User(1, "zhangwei", "lab-pass-1", "zhangwei@lab.example", "张", "伟", staff = true),
        User(2, "lina", "lab-pass-2", "lina@lab.example", "李", "娜", emailOtp = true),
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
