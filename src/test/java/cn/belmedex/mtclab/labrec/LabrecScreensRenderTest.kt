/*
 * Renders single LabRec composables in a bare activity, with no server or sign-in, and checks
 * small formatting helpers directly. A rule chain first registers `ComponentActivity` with
 * Robolectric's package manager. The compose rule then starts that activity and hosts the content
 * each test sets.
 */
package cn.belmedex.mtclab.labrec

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** LabRec pieces that render without the network: a comment with its actions, date and size text. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LabrecScreensRenderTest {
    /**
     * The rule carries no annotation of its own; it runs only as the inner link of the chain,
     * after the registration step.
     */
    private val rule = createComposeRule()

    /** The test manifest has no ComponentActivity, so it is registered before the compose rule starts one. */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(TestRule { base: Statement, _: Description ->
        object : Statement() {
            override fun evaluate() {
                val app = ApplicationProvider.getApplicationContext<android.app.Application>()
                shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
                base.evaluate()
            }
        }
    }).around(rule)

    @Test fun commentItemOffersReplyAndDeleteToItsAuthor() {
        var replied = 0
        var deleted = 0
        val c = LrComment(1, null, LrUser(2, "李四", null), "看起来不错", false, "2024-05-02T10:30:00", true, true)
        // The counters record the callbacks, so the test can show that each tap reaches exactly
        // its own handler.
        rule.setContent { LrCommentItem(c, false, { replied++ }, { deleted++ }) }
        rule.onNodeWithText("看起来不错").assertExists()
        rule.onNodeWithText("回复").performClick()
        rule.onNodeWithText("删除").performClick()
        // Each label was tapped once, so each counter must be exactly 1; a handler wired to the
        // wrong button would give 2 and 0.
        assertEquals(1, replied)
        assertEquals(1, deleted)
    }

    @Test fun datesAndSizesAreShortened() {
        // Only the date part of the timestamp is kept.
        assertEquals("2024-05-01", d10("2024-05-01T00:00:00"))
        // 2048 bytes divided by 1024 gives 2, shown as "2 KB".
        assertEquals("2 KB", lrSize(2048))
    }
}
