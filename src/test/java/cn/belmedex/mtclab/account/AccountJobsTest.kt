package cn.belmedex.mtclab.account

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import cn.belmedex.mtclab.AppTest
import cn.belmedex.mtclab.MainActivity
import cn.belmedex.mtclab.data.repository.dataStore
import cn.belmedex.mtclab.qr.PortraitCaptureActivity
import kotlinx.coroutines.flow.first
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Jobs 2, 4–7, 55–60 of JOBS.md as the user runs them, against stubs/server (1 and 3 are in StartTest). */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest : AppTest() {
    private val acc get() = server.db.account

    private fun home() { signIn("zhangwei", "lab-pass-1"); waitForHome() }
    private fun tap(text: String) = app.onAllNodesWithText(text)[0].let { runCatching { it.performScrollTo() }; it.performClick() }
    private fun tag(t: String) = app.waitUntil(10_000) { app.onAllNodesWithTag(t).fetchSemanticsNodes().isNotEmpty() }
    /** Hands [intent] to the running MainActivity, as the system does for a new one. */
    private fun deliver(intent: Intent) = app.runOnUiThread {
        MainActivity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java).apply { isAccessible = true }
            .invoke(app.activity, intent)
    }
    private fun myToken() = server.db.tokens.entries.last { it.value == 1 }.key

    @Test fun smsLoginAsksForTheCaptchaThenSignsIn() {
        val phone = acc.phones.getValue(1).first
        tap("手机验证码登录")
        app.onNodeWithTag("sms_phone").performTextInput(phone)
        tap("获取验证码")
        tag("captcha_answer")
        app.waitUntil(10_000) { acc.captchas.isNotEmpty() && app.onAllNodesWithTag("captcha_image").fetchSemanticsNodes().isNotEmpty() }
        app.onNodeWithTag("captcha_answer").performTextInput(acc.captchas.values.last())
        tap("获取验证码")
        waitForText("验证码已发送")
        app.onNodeWithTag("sms_code").performTextInput(acc.sms.getValue(phone).code)
        app.onNodeWithTag("sms_login").performClick()
        waitForHome()
        assertFalse(acc.sms.containsKey(phone))
    }

    /** Taps Home's 扫一扫 and answers the scanner it starts with [text], as zxing does. */
    private fun scan(text: String) {
        app.onNodeWithContentDescription("扫一扫").performClick()
        val shadow = shadowOf(app.activity)
        val started = shadow.nextStartedActivityForResult
        assertEquals(PortraitCaptureActivity::class.java.name, started.intent.component?.className)
        app.runOnUiThread { shadow.receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", text)) }
    }
    private fun toast(text: String) = app.waitUntil(10_000) { app.onAllNodesWithText(text).fetchSemanticsNodes(); ShadowToast.getTextOfLatestToast() == text }

    @Test fun qrScanAndLinkConfirmTheLogin() {
        home()
        val text = acc.newQr()
        val q = text.substringAfterLast('/')
        scan(text)
        waitForText("确认登录")
        tap("确认登录")
        toast("已登录电脑客户端")
        assertEquals("confirmed", acc.qr.getValue(q).status)
        assertEquals(1, acc.qr.getValue(q).approvedBy)
        scan(text)
        toast("二维码无效或已使用，请刷新后重扫")
        scan("你好")
        toast("不是可以扫码登录的二维码")
        // a web page's link opened from the browser or the phone's camera
        val link = Intent(Intent.ACTION_VIEW, Uri.parse(acc.newQr("web", "pc"))).addCategory(Intent.CATEGORY_BROWSABLE)
        assertEquals(MainActivity::class.java.name, app.activity.packageManager.resolveActivity(link, 0)?.activityInfo?.name)
        deliver(link)
        waitForText("确认登录")
    }

    @Test fun aRevokedTokenSignsTheAppOut() {
        home()
        server.db.tokens.remove(myToken())
        open("profile")
        waitForText("登录已失效，请重新登录")
        tap("知道了")
        tag("login_submit")
    }

    @Test fun logoutEndsTheSession() {
        home()
        val t = myToken()
        app.onAllNodesWithText("我的")[0].performClick()
        waitForText("具身智能与细胞工厂课题组")
        tap("退出登录")
        tap("退出")
        tag("login_submit")
        app.waitUntil(5_000) { app.onAllNodesWithTag("login_submit").fetchSemanticsNodes().isNotEmpty() && t !in server.db.tokens }
    }

    @Test fun profileShowsTheUserAndAttendance() {
        home()
        app.onAllNodesWithText("我的")[0].performClick()
        waitForText("具身智能与细胞工厂课题组")
        waitForText("张伟")
        tap("考勤记录")
        waitForText("未达标")
        val week = acc.week(server.db.users[0], java.time.LocalDate.now().with(java.time.DayOfWeek.MONDAY))
        waitForText(week["period_display"] as String)
    }

    @Test fun anotherDeviceIsListedAndRevoked() {
        val body = """{"username":"zhangwei","password":"lab-pass-1","device_kind":"tablet","device_name":"Pixel Tablet E14"}"""
        okhttp3.OkHttpClient().newCall(okhttp3.Request.Builder().url(root + "api/v1/auth/login/")
            .post(body.toRequestBody("application/json".toMediaType())).build()).execute().close()
        val other = acc.devices.values.last().token
        home()
        open("profile")
        waitForText("Pixel Tablet E14")
        app.onAllNodesWithText("移出").let { it[it.fetchSemanticsNodes().size - 1] }.performScrollTo().performClick()
        waitForText("让「Pixel Tablet E14」退出登录？")
        app.onAllNodesWithText("移出").let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        app.waitUntil(10_000) { app.onAllNodesWithText("Pixel Tablet E14").fetchSemanticsNodes().isEmpty() }
        assertFalse(other in server.db.tokens)
    }

    @Test fun phoneIsChangedAfterThePassword() {
        home()
        val phone = "139" + (10000000 + System.nanoTime() % 89999999)
        open("phone")
        tag("phone_change")
        app.onNodeWithTag("phone_change").performClick()
        tag("auth_password")
        app.onNodeWithTag("auth_password").performTextInput("lab-pass-1")
        app.onNodeWithTag("phone_ok").performClick()
        tag("bind_phone")
        app.onNodeWithTag("bind_phone").performTextInput(phone)
        app.onNodeWithTag("bind_send").performClick()
        app.waitUntil(10_000) { app.onAllNodesWithTag("bind_code").fetchSemanticsNodes().isNotEmpty() && acc.sms.containsKey(phone) }
        app.onNodeWithTag("bind_code").performTextInput(acc.sms.getValue(phone).code)
        app.onNodeWithTag("phone_ok").performClick()
        waitForText("手机号已更换")
        assertEquals(phone, acc.phones.getValue(1).first)
    }

    @Test fun appearanceAndSettingsStoreSkinAndDarkMode() {
        home()
        open("appearance")
        tap("流光玻璃")
        tap("深色")
        val ds = androidx.test.core.app.ApplicationProvider.getApplicationContext<android.content.Context>().dataStore
        app.waitUntil(5_000) { app.onAllNodesWithText("外观风格").fetchSemanticsNodes().isNotEmpty() &&
            kotlinx.coroutines.runBlocking { ds.data.first().asMap().entries.any { it.key.name == "dark_mode" && it.value == true } } }
        open("settings")
        waitForText("深色模式 - 护眼夜间主题")
        tap("深色模式")
        waitForText("浅色模式 - 清新日间主题")
        deliver(Intent().putExtra("mtc_skin", "notebook").putExtra("mtc_dark", "1"))
        open("profile")
        waitForText("手札 · 深色")
    }

    @Test fun updateIsFoundDownloadedAndChecked() {
        val before = acc.latest
        acc.latest = stubs.server.AccountData.Release("2.1.0", 210, "修复若干问题", ByteArray(300_000) { (it % 251).toByte() })
        try {
            home()
            open("profile")
            tap("检查更新")
            waitForText("发现新版本 v2.1.0")
            tap("下载")
            waitForText("下载完成")
            val apk = java.io.File(app.activity.cacheDir, "update/mtclab-2.1.0.apk")
            assertTrue(apk.readBytes().contentEquals(acc.latest.apk))
        } finally {
            acc.latest = before
            cn.belmedex.mtclab.update.AppUpdater.dismiss()
        }
    }
}
