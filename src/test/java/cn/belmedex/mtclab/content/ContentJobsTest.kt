/*
 * Runs the content jobs end to end: each test signs in through AppTest, opens a screen by route,
 * acts on the Compose UI and then checks the visible text and the stub server's objects. Server
 * objects such as articles and notices are read live from server.db, so a test can snapshot a
 * counter first and later wait for the server to change it. The until and gone helpers poll for up
 * to 10 s. The article test also plays the page inside the editor's WebView through its JavaScript
 * bridge.
 */
package cn.belmedex.mtclab.content

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import cn.belmedex.mtclab.AppTest
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.Notice

/** Jobs 8, 44-47 and 50 (JOBS.md) as the user runs them, from MainActivity against stubs/server. */
@RunWith(RobolectricTestRunner::class)
class ContentJobsTest : AppTest() {
    /**
     * This is a getter, so every access re-reads server.db.content rather than holding a copy
     * taken at construction.
     */
    private val content get() = server.db.content

    /**
     * Every test starts with this sign-in as zhangwei and waits for Home before navigating.
     */
    private fun home() {
        signIn("zhangwei", "lab-pass-1")
        waitForHome()
    }

    /** Waits for [cond], touching the UI so the main looper runs meanwhile. */
    private fun until(cond: () -> Boolean) =
        app.waitUntil(10_000) { app.onAllNodesWithText("文").fetchSemanticsNodes(); cond() }

    /**
     * Waits until no node contains text as a substring. The article filter test uses this, and
     * sleeping alone would not prove the item left.
     */
    private fun gone(text: String) =
        app.waitUntil(10_000) { app.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty() }

    /**
     * Covers the Home cards: expanding and collapsing the "更多 7 项" entry list, then opening an
     * article from the activity feed.
     */
    @Test fun homeShowsItsCardsExpandsEntriesAndOpensAnActivity() {
        home()
        app.onNodeWithTag("home_greeting").assertTextContains("张伟", substring = true)
        waitForText("实验报告")
        app.onNodeWithText("更多 7 项").performClick()
        waitForText("收起")
        app.onNodeWithText("论文库").assertExists()
        app.onNodeWithText("收起").performClick()
        waitForText("更多 7 项")
        // The view count is taken before opening, so the detail page must show exactly one more,
        // for example 41 becomes "阅读 42".
        val before = content.articles.first { it.id == 1 }.views
        // The list is lazy and a row below the fold is not composed, so it must be scrolled into
        // view before it can be matched.
        app.onNodeWithTag("home_list").performScrollToNode(hasText("HEK293 转染效率对比"))
        // the activity (tagged 博文), not the same article among the blogs card's
        app.onNode(hasText("单细胞测序数据的质控流程") and hasText("博文")).performClick()
        waitForText("文章详情")
        waitForText("阅读 ${before + 1}")
        // Opening the article also records reader 1 in the article's readBy set on the server.
        assertTrue(1 in content.articles.first { it.id == 1 }.readBy)
    }

    @Test fun noticesMarkReadToggleDeleteAndLoadMore() {
        // All three seeded notices share one current timestamp.
        val stamp = java.time.OffsetDateTime.now().toString()
        val keep = Notice(9001, 1, "冰箱除霜安排", "周三上午冰箱除霜。", stamp)
        val flip = Notice(9002, 1, "门禁卡补办", "到办公室登记。", stamp)
        val drop = Notice(9003, 1, "旧的停电通知", "已过期。", stamp)
        // Notices are added under the lock before sign-in, so the first notice list the app loads
        // already contains them.
        synchronized(server.db) { server.db.notices += listOf(keep, flip, drop) }
        home()
        open("notices")
        waitForText("冰箱除霜安排")
        app.onNodeWithText("冰箱除霜安排").performClick()
        waitForText("周三上午冰箱除霜。")
        // Opening a notice marks it read on the server. The test polls the very Notice object it
        // inserted.
        until { keep.read }
        app.onNodeWithText("关闭").performClick()
        // A right swipe toggles read state and a left swipe deletes, which the next lines confirm
        // on the server.
        app.onNodeWithTag("notice_9002").performTouchInput { swipeRight() }
        until { flip.read }
        app.onNodeWithTag("notice_9003").performTouchInput { swipeLeft() }
        gone("旧的停电通知")
        assertFalse(server.db.notices.contains(drop))
        // Reaching "周报提醒 3" and then "周报提醒 1" exercises loading more. performScrollToNode fails if
        // the item never enters the list.
        app.onNodeWithTag("notice_list").performScrollToNode(hasText("周报提醒 3"))
        app.onNodeWithTag("notice_list").performScrollToNode(hasText("周报提醒 1"))
    }

    /**
     * Covers filtering by column, searching, liking an article, and saving a new body through the
     * editor bridge.
     */
    @Test fun articlesSearchFilterLikeAndSaveTheBody() {
        home()
        open("articles")
        waitForText("单细胞测序数据的质控流程")
        // The 文献解读 column filter must drop the single-cell article and keep the CRISPR one.
        app.onNodeWithText("文献解读").performClick()
        gone("单细胞测序数据的质控流程")
        app.onNodeWithText("CRISPR 基因编辑入门").assertExists()
        // waitForIdle inside the block lets both requests go out while the held lock delays their
        // answers until the block ends.
        synchronized(server.db) { // 全部's answer and the search's wait on the server together: the search's list stays
            app.onNodeWithText("全部").performClick()
            app.onNodeWithText("搜索文章").performTextInput("代谢流")
            app.onNodeWithText("代谢流").performImeAction()
            app.waitForIdle()
        }
        Thread.sleep(1000); app.waitForIdle() // time for both answers to land (a check that something is absent)
        // The article dropped by the search must stay absent even though the 全部 reload answered in
        // the same window.
        gone("CRISPR 基因编辑入门")
        app.onNodeWithText("13C 代谢流分析实验记录").performClick()
        waitForText("文章详情")
        // The test keeps the server's own article object, so the like and the body save can be
        // seen without another request.
        val a = content.articles.first { it.id == 3 }
        val likes = a.likedBy.size
        waitForText("阅读 ")
        app.onNodeWithContentDescription("点赞").performClick()
        until { 1 in a.likedBy }
        // The on-screen like count must be the count from before the click plus one.
        until { app.onAllNodesWithText("${likes + 1}").fetchSemanticsNodes().isNotEmpty() }
        // the page's 保存 button calls CollabBridge.saveBody(html); here the test plays the page
        val web = findWebView(app.activity.window.decorView)!!
        val bridge = shadowOf(web).getJavascriptInterface("CollabBridge")!!
        // The test calls by reflection since the bridge's class is not visible to it. It passes
        // the HTML a page would send.
        bridge.javaClass.getMethod("saveBody", String::class.java).invoke(bridge, "<p>新的正文</p>")
        until { a.body == "<p>新的正文</p>" }
        // After saving, the app calls back into the page with __xzhSaveDone(true…, which the
        // WebView shadow records as the last evaluated script.
        until { shadowOf(web).lastEvaluatedJavascript?.contains("__xzhSaveDone(true") == true }
    }

    /**
     * The AI assistant answers with article sources, and tapping a source opens that article.
     */
    @Test fun aiAssistantAnswersFromArticlesAndOpensASource() {
        home()
        open("ai-assistant")
        waitForText("基于你有权阅读的博文")
        app.onNodeWithText("输入你的问题...").performTextInput("   ")
        // A whitespace-only question must leave the send button disabled.
        app.onNodeWithContentDescription("发送").assertIsNotEnabled()
        // The field now displays the three spaces, so it is found by that text and the question is
        // typed after them.
        app.onNodeWithText("   ").performTextInput("CRISPR 敲除")
        app.onNodeWithContentDescription("发送").performClick()
        waitForText("参考来源")
        app.onNodeWithText("• CRISPR 基因编辑入门").performClick()
        waitForText("文章详情")
        // Opening the cited source records a read of article 2 for user 1.
        until { 1 in content.articles.first { it.id == 2 }.readBy }
    }

    /**
     * The AI assistant keeps several conversations: it starts a new one, switches back to the
     * older one, and deletes the current one.
     */
    @Test fun aiAssistantKeepsConversations() {
        home()
        open("ai-assistant")
        app.onNodeWithText("输入你的问题...").performTextInput("单细胞质控")
        app.onNodeWithContentDescription("发送").performClick()
        waitForText("• 单细胞测序数据的质控流程")
        app.onNodeWithContentDescription("新建对话").performClick()
        waitForText("基于你有权阅读的博文")
        app.onNodeWithText("输入你的问题...").performTextInput("CRISPR 敲除")
        app.onNodeWithContentDescription("发送").performClick()
        waitForText("• CRISPR 基因编辑入门")
        // 更多 lists the conversations by their first question: back to the older one, with its answer
        app.onNodeWithContentDescription("更多").performClick()
        // the title itself: the item's centre can fall on its 删除 icon when titles are short
        app.onNodeWithText("单细胞质控", useUnmergedTree = true).performClick()
        waitForText("• 单细胞测序数据的质控流程")
        // Switching back replaces the visible answer, so the newer conversation's source must
        // disappear.
        gone("• CRISPR 基因编辑入门")
        // deleting the current conversation goes to the one left
        app.onNodeWithContentDescription("更多").performClick()
        // The deleted conversation is the older one just reopened, so the CRISPR one remains and
        // is shown.
        app.onNodeWithText("删除当前对话").performClick()
        waitForText("• CRISPR 基因编辑入门")
        gone("单细胞质控")
    }

    /**
     * The literature assistant answers a known topic with a source, and an unknown one gets the
     * no-match reply.
     */
    @Test fun literatureAssistantAnswersFromTheKnowledgeBase() {
        home()
        open("literature-assistant")
        waitForText("基于 MECF 文献知识库")
        app.onNodeWithText("输入你的文献问题...").performTextInput("What is 13C metabolic flux analysis?")
        app.onNodeWithContentDescription("发送").performClick()
        waitForText("• 13C metabolic flux analysis: principles and practice")
        app.onNodeWithContentDescription("新建对话").performClick()
        waitForText("基于 MECF 文献知识库")
        app.onNodeWithText("输入你的文献问题...").performTextInput("zebrafish")
        app.onNodeWithContentDescription("发送").performClick()
        // "zebrafish" matches nothing in the knowledge base, so the answer is the not-found
        // message quoting the query.
        waitForText("没有找到与「zebrafish」相关")
    }

    /**
     * The search is depth-first over the children and returns the first WebView found, or null
     * when the tree has none.
     */
    private fun findWebView(v: View): WebView? = when (v) {
        is WebView -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findWebView(v.getChildAt(it)) }
        else -> null
    }
}
