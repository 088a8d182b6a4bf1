package cn.belmedex.mtclab

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app as it starts: MainActivity against stubs/server, signed in through the login screen. */
@RunWith(RobolectricTestRunner::class)
class StartTest : AppTest() {
    @Test fun startsOnTheLoginScreen() {
        app.onNodeWithTag("login_submit").assertIsDisplayed()
        app.onNodeWithText("用户名").assertIsDisplayed()
    }

    /** The screen keeps 登录 off while a field is blank, so AuthViewModel's blank-field message is never needed. */
    @Test fun blankPasswordKeepsSignInOff() {
        app.onNodeWithTag("login_username").performTextInput("zhangwei")
        app.onNodeWithTag("login_submit").assertIsNotEnabled()
    }

    @Test fun passwordSignInReachesHome() {
        signIn("zhangwei", "lab-pass-1")
        waitForHome()
    }

    @Test fun emailCodeSignInReachesHome() {
        signIn("lina", "lab-pass-2")
        app.waitUntil(10_000) { app.onAllNodesWithTag("otp_code").fetchSemanticsNodes().isNotEmpty() }
        app.onNodeWithTag("otp_code").performTextInput(server.db.otpCodes.getValue("lina"))
        app.onNodeWithTag("otp_submit").performClick()
        waitForHome()
    }

    /** The code page's back arrow leads to the login screen (Login is no longer under it). */
    @Test fun emailCodePageGoesBackToLogin() {
        signIn("lina", "lab-pass-2")
        app.waitUntil(10_000) { app.onAllNodesWithTag("otp_code").fetchSemanticsNodes().isNotEmpty() }
        app.onNodeWithContentDescription("返回").performClick()
        app.waitUntil(10_000) { app.onAllNodesWithTag("login_submit").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun wrongPasswordShowsTheServersMessage() {
        signIn("zhangwei", "nope")
        waitForText("用户名或密码错误")
    }
}
