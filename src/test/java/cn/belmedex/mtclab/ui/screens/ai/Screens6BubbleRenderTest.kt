/*
 * Renders the two chat bubble composables under Robolectric and checks their visible text and what
 * tapping a source does. A rule chain first registers ComponentActivity with the shadow package
 * manager, and only then lets the compose rule launch it. Each test sets its content once and
 * finds nodes by exact text. The AI bubble test reads back, through a local variable, which
 * article id the ArticleSourceHandler lambda received.
 */
package cn.belmedex.mtclab.ui.screens.ai

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.belmedex.mtclab.data.api.AiSource
import cn.belmedex.mtclab.ui.viewmodel.ChatMessage
import cn.belmedex.mtclab.ui.viewmodel.LitMessage
import org.junit.Assert.assertEquals
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The assistant bubbles render Markdown replies and their sources; a source with an article opens it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class Screens6BubbleRenderTest {
    /**
     * Not annotated as a rule itself: it runs only as the inner rule of the chain, after the
     * activity is registered.
     */
    private val rule = createComposeRule()

    /** The test manifest has no ComponentActivity, so it is registered before the compose rule starts one. */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(TestRule { base: Statement, _: Description ->
        object : Statement() {
            override fun evaluate() {
                val app = ApplicationProvider.getApplicationContext<android.app.Application>()
                // Without this entry the package manager has no record of ComponentActivity, and
                // the compose rule's launch of it fails.
                shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
                base.evaluate()
            }
        }
    }).around(rule)

    @Test fun aiBubbleShowsMarkdownAndOpensArticleSource() {
        var opened: Int? = null
        val msg = ChatMessage(
            content = "# 标题\n**粗体** 和 `代码`\n- 第一项",
            isUser = false,
            sources = listOf(AiSource(articleId = 7, title = "CRISPR 综述"), AiSource(title = "外部文献")),
        )
        // The handler stores the id it is given in the local variable, so the assertions can tell
        // which source, if any, was opened.
        rule.setContent { ChatBubble(msg, ArticleSourceHandler { opened = it }) }
        rule.onNodeWithText("标题").assertExists()
        // The bold and code spans render inline with the plain word, so the second Markdown line
        // matches as one text with its ** and backtick markers gone.
        rule.onNodeWithText("粗体 和 代码").assertExists()
        rule.onNodeWithText("第一项").assertExists()
        // The source without an article id is tapped first; the handler must not be called, so the
        // id stays null.
        rule.onNodeWithText("• 外部文献").performClick()
        assertEquals(null, opened)
        // The source with articleId 7 passes exactly that id to the handler.
        rule.onNodeWithText("• CRISPR 综述").performClick()
        assertEquals(7, opened)
    }

    @Test fun litBubbleListsSourceTitles() {
        rule.setContent { LitChatBubble(LitMessage(content = "答案", isUser = false, sources = listOf("Paper A"))) }
        rule.onNodeWithText("答案").assertExists()
        rule.onNodeWithText("• Paper A").assertExists()
    }
}
