/*
 * Checks the rules the account screens rely on in two ways. The first test drives the SMS login
 * screen and plants a recent code in the stub server's account store before tapping send, so the
 * server answers with its resend throttle. The second test skips the UI: it puts SessionGuard's
 * interceptor on a plain OkHttp client against a MockWebServer that answers 401 to every request,
 * then counts how often the expiry callback fires for each path and token.
 */
package cn.belmedex.mtclab.account

import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import cn.belmedex.mtclab.AppTest
import cn.belmedex.mtclab.auth.SessionGuard
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.SmsCode

/** The rules the account jobs rest on: SMS send checks and retry_after, SessionGuard's 401 handling. */
@RunWith(RobolectricTestRunner::class)
class AccountRulesTest : AppTest() {
    @Test fun smsSendChecksThePhoneAndHonoursRetryAfter() {
        app.onAllNodesWithText("手机验证码登录")[0].performClick()
        // Seven digits is short of the eleven the validation message asks for, so this tap should
        // end in that message.
        app.onNodeWithTag("sms_phone").performTextInput("1234567")
        app.onAllNodesWithText("获取验证码")[0].performClick()
        waitForText("请输入正确的 11 位手机号")
        // A code went to this phone 15 s ago: the server answers retry_after and the button counts down.
        val phone = "137" + (10000000 + System.nanoTime() % 89999999)
        server.db.account.phones[2] = phone to server.db.account.now()
        // The stored code is 15 000 ms old, so the next send falls inside the throttle window and
        // is refused.
        server.db.account.sms[phone] = SmsCode(phone, "123456", System.currentTimeMillis() - 15_000)
        // Replacement, not input, so the new number isn't appended to the rejected seven digits.
        app.onNodeWithTag("sms_phone").performTextReplacement(phone)
        app.onAllNodesWithText("获取验证码")[0].performClick()
        waitForText("发送太频繁")
        waitForText("秒后重发")
    }

    @Test fun sessionGuardSignsOutOncePerCurrentTokenOutsideAuthPaths() {
        // Every request gets 401, so only the path and the token decide whether the guard reacts.
        val web = MockWebServer().apply { dispatcher = object : okhttp3.mockwebserver.Dispatcher() {
            override fun dispatch(request: okhttp3.mockwebserver.RecordedRequest) = MockResponse().setResponseCode(401)
        }; start() }
        // The lambda reads current on each call, so reassigning it below changes which token
        // counts as current.
        var current = "tok-A"
        var expired = 0
        SessionGuard.install({ current }, { expired++ })
        val http = OkHttpClient.Builder().addNetworkInterceptor(SessionGuard.interceptor).build()
        fun get(path: String, token: String?) = http.newCall(Request.Builder().url(web.url(path))
            .apply { token?.let { header("Authorization", "Token $it") } }.build()).execute().close()
        get("/workstation/api/v1/auth/login/", "tok-A")
        get("/workstation/api/v1/phone/login/send/", "tok-A")
        get("/workstation/api/v1/phone/captcha/", "tok-A")
        get("/workstation/api/v1/tasks/", null)
        get("/workstation/api/v1/tasks/", "tok-old")
        // Auth paths, a request without a token and one with a stale token all leave the counter
        // untouched.
        assertEquals(0, expired)
        get("/workstation/api/v1/tasks/", "tok-A")
        get("/workstation/api/v1/notices/", "tok-A")
        // Two 401s with the same current token cause only one sign-out.
        assertEquals(1, expired)
        assertEquals(SessionGuard.MESSAGE, SessionGuard.notice.value)
        current = "tok-B"
        get("/workstation/api/v1/tasks/", "tok-B")
        // A new current token makes the guard react again.
        assertEquals(2, expired)
        web.shutdown()
    }
}
