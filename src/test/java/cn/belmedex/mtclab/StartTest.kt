package cn.belmedex.mtclab

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.StubServer

/** The app as it starts: MainActivity against stubs/server, signed in through the login screen. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    companion object {
        val server = StubServer().also { System.setProperty("mtclab.server", it.start()) }
    }

    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    private fun signIn(user: String, password: String) {
        app.onNodeWithTag("login_username").performTextInput(user)
        app.onNodeWithTag("login_password").performTextInput(password)
        app.onNodeWithTag("login_submit").performClick()
    }

    private fun waitForText(text: String) =
        app.waitUntil(10_000) { app.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test fun startsOnTheLoginScreen() {
        app.onNodeWithTag("login_submit").assertIsDisplayed()
        app.onNodeWithText("用户名").assertIsDisplayed()
    }

    @Test fun blankPasswordShowsItsMessage() {
        app.onNodeWithTag("login_username").performTextInput("zhangwei")
        app.onNodeWithTag("login_submit").performClick()
        waitForText("请输入用户名和密码")
    }

    @Test fun passwordSignInReachesHome() {
        signIn("zhangwei", "lab-pass-1")
        waitForText("最近动态")
    }

    @Test fun emailCodeSignInReachesHome() {
        signIn("lina", "lab-pass-2")
        app.waitUntil(10_000) { server.db.otpCodes.containsKey("lina") }
        waitForText("验证")
        app.onNodeWithTag("otp_code").performTextInput(server.db.otpCodes.getValue("lina"))
        app.onNodeWithTag("otp_submit").performClick()
        waitForText("最近动态")
    }
}
