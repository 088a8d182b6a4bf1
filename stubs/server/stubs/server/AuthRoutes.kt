/* STAND-IN for the lab server (see StubServer.kt): sign-in and account calls, API.md §2.1. */
package stubs.server

internal fun StubServer.authRoutes() {
    fun hint(email: String) = email.replace(Regex("(?<=.).(?=[^@]*@)"), "*")

    route("POST", "auth/login/", auth = false) {
        val u = db.users.firstOrNull { it.username == str("username") }
        if (u == null || u.password != str("password")) return@route fail(400, "invalid_credentials", "用户名或密码错误")
        if (u.emailOtp) {
            db.sendOtp(u)
            return@route ok(mapOf("require_otp" to true, "email_hint" to hint(u.email),
                "message" to "验证码已发送至邮箱", "user" to u.json()))
        }
        ok(mapOf("require_otp" to false, "token" to db.issueToken(u).also { db.account.signedIn(it, this) }, "user" to u.json()))
    }

    route("POST", "auth/verify-otp/", auth = false) {
        val u = db.users.firstOrNull { it.username == str("username") }
            ?: return@route fail(400, "invalid_user", "用户不存在")
        val sent = db.otpCodes[u.username]
        if (sent == null || sent != str("code")) return@route fail(400, "invalid_code", "验证码错误或已过期")
        db.otpCodes.remove(u.username)
        ok(mapOf("require_otp" to false, "token" to db.issueToken(u).also { db.account.signedIn(it, this) }, "user" to u.json()))
    }

    route("POST", "auth/resend-otp/", auth = false) {
        val u = db.users.firstOrNull { it.username == str("username") && it.emailOtp }
            ?: return@route fail(400, "invalid_user", "用户不存在")
        db.sendOtp(u)
        ok(mapOf("message" to "验证码已重新发送至 ${hint(u.email)}"))
    }

    route("GET", "auth/profile/") { ok(user.json()) }

    route("POST", "auth/logout/", auth = false) {
        token?.let { db.tokens.remove(it); db.account.devices.remove(it) }
        ok(mapOf("message" to "已退出登录"))
    }
}
