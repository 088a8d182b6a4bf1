/*
 * STAND-IN for the lab server (see StubServer.kt): account calls (API.md §2.1, §2.2, §2.17): phone
 * login by SMS code with an arithmetic picture captcha, re-auth and phone bind/change/unbind, signed-in
 * devices, desktop/web QR login, attendance, and the app's latest version file with its package.
 */
package stubs.server

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.util.Base64
import javax.imageio.ImageIO

/** A code "sent" by SMS to [phone], with the wrong tries made so far. */
class SmsCode(val phone: String, val code: String, val sentAt: Long, var tries: Int = 0)

/** A signed-in device: one token's client, as it described itself when it signed in. */
class Device(val id: Int, val token: String, val kind: String, val name: String, var lastUsed: String)

/** A login QR code shown by a desktop client or a web page, waiting for a phone to approve it. */
class QrSession(val q: String, val kind: String, val site: String?, val title: String, val device: String,
                val expiresAt: Long, var status: String = "waiting", var approvedBy: Int? = null)

/** Hours one user was in the lab on one day. */
class Attendance(val user: Int, val day: LocalDate, val hours: Double)

/** The Account area's stored data. */
class AccountData {
    private val random = SecureRandom()

    /** user id -> bound phone and when it was verified */
    val phones = mutableMapOf(1 to ("13800138001" to "2026-11-02T10:00:00+08:00"))

    /** captcha id -> answer */
    val captchas = mutableMapOf<String, String>()

    /** phone -> the SMS code last sent there */
    val sms = mutableMapOf<String, SmsCode>()

    /** phone -> sends in the current 10-minute window (a second one needs the captcha) */
    private val sends = mutableMapOf<String, MutableList<Long>>()

    /** re-auth ticket -> (user id, expiry ms) */
    val reauths = mutableMapOf<String, Pair<Int, Long>>()

    /** token -> device */
    val devices = mutableMapOf<String, Device>()

    val qr = mutableMapOf<String, QrSession>()

    val attendance = mutableListOf<Attendance>().apply {
        val monday = LocalDate.now().with(DayOfWeek.MONDAY)
        for (w in 0..5) for (d in 0..4) {
            add(Attendance(1, monday.minusWeeks(w.toLong()).plusDays(d.toLong()), 8.5 - (w % 3)))
            add(Attendance(2, monday.minusWeeks(w.toLong()).plusDays(d.toLong()), 6.0 + (w % 2)))
        }
    }

    /** The version the app may update to: served as `app/latest.json`, its package as `app/<file>`. */
    var latest = Release("2.0.3", 203, "首个正式版本", ByteArray(0))
    class Release(val versionName: String, val versionCode: Int, val notes: String, val apk: ByteArray) {
        val file = "mtclab-$versionName.apk"
        val sha256: String = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
    }

    fun secret(): String = ByteArray(12).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    /** Records the client behind [token] from its sign-in body (device_kind, device_name). */
    fun signedIn(token: String, call: Call) {
        devices[token] = Device((devices.values.maxOfOrNull { it.id } ?: 0) + 1, token,
            call.str("device_kind") ?: "phone", call.str("device_name") ?: call.str("device_info") ?: "Android App", now())
    }

    /** A desktop client (or a web page, with [site]) puts up a login QR code; returns its text. */
    fun newQr(kind: String = "desktop", site: String? = null, device: String = "实验室工作站 PC-07"): String {
        val id = secret()
        qr[id] = QrSession(id, kind, site, if (kind == "desktop") "登录电脑客户端" else "登录网页版", device,
            System.currentTimeMillis() + 120_000)
        return if (kind == "desktop") "mtclab://desktop/qr/s/$id" else "http://portal.acme.example/acme/qr/s/$id"
    }

    fun now(): String = OffsetDateTime.now().withNano(0).toString()

    /** Issues an arithmetic captcha (sum of two numbers) as a PNG data URL. */
    fun captcha(): Map<String, String> {
        val a = random.nextInt(40) + 10
        val b = random.nextInt(9) + 1
        val id = secret()
        captchas[id] = (a + b).toString()
        return mapOf("captcha_id" to id, "image" to "data:image/png;base64," + Base64.getEncoder().encodeToString(png("$a+$b=?")))
    }

    /** Checks and uses up a captcha; true when it was right. */
    fun captchaOk(id: String?, answer: String?): Boolean = id != null && captchas.remove(id)?.let { it == answer?.trim() } == true

    /**
     * "Sends" an SMS code to [phone] unless one went out in the last 60 s; a second send in 10 min
     * needs a right captcha, and [alwaysCaptcha] asks for one on the first. Null = sent.
     */
    fun send(c: Call, phone: String, alwaysCaptcha: Boolean): Map<String, Any?>? {
        val t = System.currentTimeMillis()
        sms[phone]?.let { if (t - it.sentAt < 60_000) {
            val wait = (60 - (t - it.sentAt) / 1000).toInt()
            return result(false, "E_TOO_FREQUENT", "发送太频繁，请 $wait 秒后再试", "retry_after" to wait)
        } }
        val recent = sends.getOrPut(phone) { mutableListOf() }.apply { removeAll { t - it > 600_000 } }
        if (alwaysCaptcha || recent.isNotEmpty()) {
            val id = c.str("captcha_id")
            if (id == null) return result(false, "E_CAPTCHA_REQUIRED", "请先完成图形验证码", "captcha_required" to true)
            if (!captchaOk(id, c.str("captcha_answer"))) return result(false, "E_CAPTCHA_WRONG", "图形验证码错误，请重试", "captcha_required" to true)
        }
        recent += t
        val code = (random.nextInt(900000) + 100000).toString()
        sms[phone] = SmsCode(phone, code, t)
        // Nothing is delivered in this stub: the code is only printed to the console, which is
        // where to read it when signing in by phone, while the reply still says it was sent to the
        // masked number.
        println("stub server: SMS code for $phone: $code")
        return null
    }

    /** Checks an SMS code sent to [phone]: 5 wrong tries lock it, 5 minutes expire it. Null = right. */
    fun check(phone: String, code: String?): Map<String, Any?>? {
        val s = sms[phone] ?: return result(false, "E_CODE_EXPIRED", "验证码已过期，请重新获取")
        if (System.currentTimeMillis() - s.sentAt > 300_000) { sms.remove(phone); return result(false, "E_CODE_EXPIRED", "验证码已过期，请重新获取") }
        if (s.tries >= 5) return result(false, "E_CODE_LOCKED", "错误次数过多，请重新获取验证码")
        if (s.code != code) {
            s.tries++
            return if (s.tries >= 5) result(false, "E_CODE_LOCKED", "错误次数过多，请重新获取验证码")
            else result(false, "E_CODE_WRONG", "验证码错误，还可尝试 ${5 - s.tries} 次", "remaining" to 5 - s.tries)
        }
        sms.remove(phone)
        return null
    }

    fun reauthUser(c: Call): Int? = reauths[c.str("reauth")]?.takeIf { it.first == c.user.id && it.second > System.currentTimeMillis() }?.first

    fun ticket(user: User): Map<String, Any?> {
        val r = secret()
        reauths[r] = user.id to System.currentTimeMillis() + 600_000
        return result(true, null, "验证通过", "reauth" to r)
    }

    fun status(user: User): Map<String, Any?> {
        val p = phones[user.id]
        return mapOf("eligible" to true, "reason" to null, "bound" to (p != null), "phone_masked" to p?.first?.let(::mask),
            "verified_at" to p?.second, "empty_text" to "未绑定手机号，绑定后可用手机验证码登录", "not_eligible_text" to null)
    }

    /** One week of [user]'s attendance, as AttendanceRecord. */
    fun week(user: User, monday: LocalDate): Map<String, Any?> {
        val days = attendance.filter { it.user == user.id && !it.day.isBefore(monday) && it.day.isBefore(monday.plusDays(7)) }
        val total = days.sumOf { it.hours }
        val ok = total >= 40.0
        return mapOf("id" to user.id * 100000 + monday.toEpochDay().toInt(), "user" to user.id, "user_name" to user.lastName + user.firstName,
            "start_date" to monday.toString(), "end_date" to monday.plusDays(6).toString(),
            "period_display" to "${monday.monthValue}月${monday.dayOfMonth}日 - ${monday.plusDays(6).monthValue}月${monday.plusDays(6).dayOfMonth}日",
            "attendance_hours" to total, "total_hours" to total, "is_qualified" to ok,
            "status_display" to if (ok) "达标" else "未达标", "status_color" to if (ok) "success" else "warning")
    }

    companion object {
        fun mask(p: String) = p.take(3) + "****" + p.takeLast(4)
        fun result(ok: Boolean, code: String?, message: String?, vararg more: Pair<String, Any?>): Map<String, Any?> =
            mapOf("ok" to ok, "code" to code, "message" to message) + more

        private val FONT = mapOf(
            '0' to "111101101101111", '1' to "010110010010111", '2' to "111001111100111", '3' to "111001111001111",
            '4' to "101101111001001", '5' to "111100111001111", '6' to "111100111101111", '7' to "111001010010010",
            '8' to "111101111101111", '9' to "111101111001111", '+' to "000010111010000", '=' to "000111000111000",
            '?' to "111001011000010",
        )

        /** Draws [text] with a 3x5 pixel font, scaled up, into a PNG. */
        fun png(text: String): ByteArray {
            val s = 6
            val img = BufferedImage((text.length * 4 + 1) * s, 7 * s, BufferedImage.TYPE_INT_RGB)
            for (x in 0 until img.width) for (y in 0 until img.height) img.setRGB(x, y, 0xF4F6FA)
            text.forEachIndexed { i, ch ->
                val g = FONT[ch] ?: return@forEachIndexed
                for (r in 0 until 5) for (col in 0 until 3) if (g[r * 3 + col] == '1')
                    for (dx in 0 until s) for (dy in 0 until s) img.setRGB((1 + i * 4 + col) * s + dx, (1 + r) * s + dy, 0x1E3A8A)
            }
            return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
        }
    }
}

internal fun StubServer.accountRoutes() {
    val a = db.account
    fun phoneOk(p: String?) = p != null && Regex("^1[3-9]\\d{9}$").matches(p)
    fun done(r: Map<String, Any?>) = if (r["ok"] == true) ok(r) else json(400, mapOf("data" to r))
    fun bad(code: String, message: String) = done(AccountData.result(false, code, message))

    route("POST", "phone/captcha/", auth = false) { ok(a.captcha()) }

    route("GET", "phone/status/") { ok(a.status(user)) }

    route("POST", "phone/login/send/", auth = false) {
        val phone = str("phone")
        if (!phoneOk(phone)) return@route bad("E_PHONE", "请输入正确的 11 位手机号")
        if (a.phones.none { it.value.first == phone }) return@route bad("E_NOT_BOUND", "该手机号未绑定账号")
        a.send(this, phone!!, alwaysCaptcha = true)?.let { return@route done(it) }
        done(AccountData.result(true, null, "验证码已发送至 ${AccountData.mask(phone)}", "retry_after" to 60, "phone_masked" to AccountData.mask(phone)))
    }

    route("POST", "phone/login/verify/", auth = false) {
        val phone = str("phone") ?: ""
        val uid = a.phones.entries.firstOrNull { it.value.first == phone }?.key
            ?: return@route bad("E_NOT_BOUND", "该手机号未绑定账号")
        a.check(phone, str("code"))?.let { return@route done(it) }
        val u = db.users.first { it.id == uid }
        val t = db.issueToken(u)
        a.signedIn(t, this)
        done(AccountData.result(true, null, "登录成功", "token" to t, "user" to u.json()))
    }

    route("POST", "phone/reauth/password/") {
        if (str("password") != user.password) return@route bad("E_PASSWORD", "登录密码错误")
        done(a.ticket(user))
    }

    route("POST", "phone/reauth/send/") {
        val phone = a.phones[user.id]?.first ?: return@route bad("E_NO_PHONE", "当前账号未绑定手机号")
        a.send(this, phone, alwaysCaptcha = false)?.let { return@route done(it) }
        done(AccountData.result(true, null, "验证码已发送至 ${AccountData.mask(phone)}", "retry_after" to 60))
    }

    route("POST", "phone/reauth/verify/") {
        val phone = a.phones[user.id]?.first ?: return@route bad("E_NO_PHONE", "当前账号未绑定手机号")
        a.check(phone, str("code"))?.let { return@route done(it) }
        done(a.ticket(user))
    }

    route("POST", "phone/bind/send/") {
        a.reauthUser(this) ?: return@route bad("E_REAUTH", "身份验证已过期，请重新验证")
        val phone = str("phone")
        if (!phoneOk(phone)) return@route bad("E_PHONE", "请输入正确的 11 位手机号")
        if (a.phones.any { it.value.first == phone }) return@route bad("E_PHONE_TAKEN", "该手机号已绑定其他账号")
        a.send(this, phone!!, alwaysCaptcha = false)?.let { return@route done(it) }
        done(AccountData.result(true, null, "验证码已发送至 ${AccountData.mask(phone)}", "retry_after" to 60))
    }

    route("POST", "phone/bind/verify/") {
        a.reauthUser(this) ?: return@route bad("E_REAUTH", "身份验证已过期，请重新验证")
        val phone = str("phone") ?: ""
        a.check(phone, str("code"))?.let { return@route done(it) }
        val changed = a.phones.containsKey(user.id)
        a.phones[user.id] = phone to a.now()
        a.reauths.remove(str("reauth"))
        done(AccountData.result(true, null, if (changed) "手机号已更换" else "手机号已绑定", "status" to a.status(user)))
    }

    route("POST", "phone/unbind/") {
        a.reauthUser(this) ?: return@route bad("E_REAUTH", "身份验证已过期，请重新验证")
        if (a.phones.remove(user.id) == null) return@route bad("E_NO_PHONE", "当前账号未绑定手机号")
        a.reauths.remove(str("reauth"))
        done(AccountData.result(true, null, "已解除绑定", "status" to a.status(user)))
    }

    route("GET", "auth/devices/") {
        val list = db.tokens.filter { it.value == user.id }.keys.map { t ->
            val d = a.devices.getOrPut(t) { Device((a.devices.values.maxOfOrNull { it.id } ?: 0) + 1, t, "phone", "Android App", a.now()) }
            if (t == token) d.lastUsed = a.now()
            mapOf("id" to d.id, "kind" to d.kind, "kind_label" to if (d.kind == "tablet") "平板" else if (d.kind == "desktop") "电脑" else "手机",
                "name" to d.name, "ip" to null, "last_used" to d.lastUsed, "current" to (t == token))
        }
        json(200, mapOf("data" to mapOf("devices" to list)))
    }

    route("POST", "auth/devices/revoke/") {
        val id = body.get("id")?.asInt
        val d = a.devices.values.firstOrNull { it.id == id && db.tokens[it.token] == user.id }
            ?: return@route json(404, mapOf("data" to mapOf("ok" to false)))
        db.tokens.remove(d.token)
        a.devices.remove(d.token)
        json(200, mapOf("data" to mapOf("ok" to true)))
    }

    route("POST", "desktop/qr/scan/") {
        val q = str("q") ?: ""
        val s = a.qr[q.trimEnd('/').substringAfterLast("/qr/s/")]
        if (s == null || s.status != "waiting") return@route json(200, mapOf("ok" to false, "error" to "二维码无效或已使用，请刷新后重扫"))
        val left = ((s.expiresAt - System.currentTimeMillis()) / 1000).toInt()
        if (left <= 0) return@route json(200, mapOf("ok" to false, "error" to "二维码已过期，请刷新后重扫"))
        json(200, mapOf("ok" to true, "q" to s.q, "kind" to s.kind, "title" to s.title, "device" to s.device, "ip" to null,
            "left" to left, "note" to "请确认是您本人在 ${s.device} 上登录", "site" to s.site))
    }

    route("POST", "desktop/qr/confirm/") {
        val s = a.qr[str("q") ?: ""]
        if (s == null || s.status != "waiting" || s.expiresAt < System.currentTimeMillis())
            return@route json(200, mapOf("ok" to false, "error" to "二维码已失效，请重新扫码"))
        val yes = body.get("ok")?.asBoolean == true
        s.status = if (yes) "confirmed" else "cancelled"
        if (yes) s.approvedBy = user.id
        json(200, mapOf("ok" to true, "status" to s.status))
    }

    route("GET", "attendance/current_week/") { ok(a.week(user, LocalDate.now().with(DayOfWeek.MONDAY))) }
    route("GET", "attendance/last_week/") { ok(a.week(user, LocalDate.now().with(DayOfWeek.MONDAY).minusWeeks(1))) }
    route("GET", "attendance/my_records/") {
        val page = query("page")?.toIntOrNull() ?: 1
        val size = query("page_size")?.toIntOrNull() ?: 20
        val mondays = a.attendance.filter { it.user == user.id }.map { it.day.with(DayOfWeek.MONDAY) }.distinct().sortedDescending()
        ok(mondays.drop((page - 1) * size).take(size).map { a.week(user, it) })
    }

    route("GET", "/app/latest.json", auth = false) {
        val r = a.latest
        json(200, mapOf("versionCode" to r.versionCode, "versionName" to r.versionName, "url" to "app/${r.file}",
            "sha256" to r.sha256, "size" to r.apk.size, "notes" to r.notes, "date" to LocalDateTime.now().toLocalDate().toString()))
    }

    // By default this stub's release package is an empty byte array, so this download returns zero
    // bytes, and the sha256 and size that latest.json reports are those of empty input, unless a
    // test sets a different latest.
    route("GET", "/app/{file}", auth = false) {
        if (param("file") != a.latest.file) return@route json(404, mapOf("detail" to "未找到"))
        okhttp3.mockwebserver.MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive")
            .setBody(okio.Buffer().write(a.latest.apk))
    }
}
