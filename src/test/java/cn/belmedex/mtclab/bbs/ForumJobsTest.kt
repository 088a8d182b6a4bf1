/*
 * Drives the forum jobs end to end through the app against the stub server. Tests seed posts with
 * ForumAppTest.post, act on the screen by text, and then check the server's forum store directly.
 * Assertions on seeded or fetched FPost objects (keep, p) read fields the server changed in place.
 * For the web page, Robolectric's WebView loads nothing, so the test itself makes the request from
 * the URL and headers the app handed the WebView, then stores the returned cookie.
 */
package cn.belmedex.mtclab.bbs

import android.webkit.CookieManager
import android.webkit.WebView
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.test.hasImeAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.pressKey
import androidx.test.espresso.Espresso
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** JOBS.md 38, 40-43: the forum from MainActivity against stubs/server, signed in as zhangwei (staff). */
@RunWith(RobolectricTestRunner::class)
class ForumJobsTest : ForumAppTest() {
    /** Scrolls the screen's list until [text] shows (a lazy list loads its next page on the way). */
    private fun scrollTo(text: String) = app.waitUntil(15_000) {
        // A scroll that fails because the node is not there yet returns false instead of throwing.
        // waitUntil then retries for up to 15 s while the list loads its next page.
        runCatching { app.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(hasText(text, substring = true)) }.isSuccess
    }

    @Test fun job38_listFilterSearchAndLoadMore() {
        // 30 days back: 30 × 86 400 000 ms.
        val old = System.currentTimeMillis() - 30L * 86_400_000
        // Eleven category-3 posts by author 2, at old − 1 min … old − 11 min, so mine.last() is
        // the oldest of them.
        val mine = (1..11).map { post(2, "离心机转速校准 $tag-$it", cat = 3, at = old - it * 60_000L) }
        open("bbs")
        waitForText("单细胞测序数据的质控流程")
        click("求助提问")
        waitForText("R 语言 DESeq2")
        gone("单细胞测序数据的质控流程")
        // The unresolved filter drops the confocal post but keeps the DESeq2 question.
        click("未处理")
        gone("共聚焦显微镜激光功率")
        waitForText("R 语言 DESeq2")
        click("综合")
        click("仪器设备")
        waitForText("共聚焦显微镜激光功率")
        gone("R 语言 DESeq2")
        // 12 posts in the category: the last comes with the second page
        scrollTo(mine.last().title)
        // The 11 seeded posts plus one already stored make 12.
        assertEquals(12, f.posts.count { it.catId == 3 && it.status == "published" })
        // search (in the category) finds a post by its reply's text
        icon("搜索")
        field("搜索帖子、回复、标签").performTextInput("降到")
        // The query is submitted through the field's IME Search action, not a button.
        app.onNode(hasImeAction(ImeAction.Search)).performImeAction()
        // "降到" is in no seeded title, so those posts vanish. The confocal post stays because one
        // of its replies contains the text, as the store check below confirms.
        gone("离心机转速校准")
        waitForText("共聚焦显微镜激光功率")
        assertTrue(f.replies.any { it.html.contains("降到") && f.posts.first { p -> p.id == it.post }.title.startsWith("共聚焦") })
    }

    @Test fun job40_composeWithChecksTagsPreviewAiAndEdit() {
        open("bbs")
        waitForText("单细胞测序数据的质控流程")
        click("发帖")
        waitForText("发布技术分享")
        click("发布")
        // With nothing filled in, the title check fires first.
        toast("请填写标题")
        val title = "单细胞数据整合流程 $tag"
        field("标题").performTextInput(title)
        // Advances the main looper 800 ms, past the 700 ms wait before the similar-post lookup
        // runs.
        ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS) // the similar-post lookup waits 700 ms
        waitForText("可能已经有人讨论过")
        waitForText("· 单细胞测序数据的质控流程")
        field("正文（Markdown").performTextInput("用 **Seurat** 的 IntegrateData 合并 scRNA-seq 批次")
        click("发布")
        // With a title but no category, the category check is next.
        toast("请选择分类")
        click("AI 推荐分类和标签")
        waitForText("AI 推荐：数据分析 · scRNA-seq")
        field("添加标签，回车").performTextInput("Seurat")
        // Enter commits the typed tag.
        field("添加标签，回车").performKeyInput { pressKey(Key.Enter) }
        click("预览")
        waitForText("IntegrateData")
        // Back leaves the preview and returns to the editor with its content kept.
        Espresso.pressBack()
        click("发布")
        waitForText("约 1 分钟")
        val p = f.posts.first { it.title == title }
        // Tags keep their order: the AI's scRNA-seq first, then the typed Seurat. The kind stays
        // the default "share".
        assertEquals(listOf("published", "share", "scRNA-seq,Seurat"), listOf(p.status, p.kind, p.tags.joinToString(",")))
        // Category 2 comes from the AI suggestion, since none was picked by hand.
        assertEquals(2, p.catId)
        icon("更多")
        click("编辑")
        waitForText("编辑帖子")
        field("标题").performTextClearance()
        field("标题").performTextInput("$title（修订）")
        click("保存")
        waitForText("编辑于")
        // p is the stored object itself, so the server's edit shows here, and revs counts one
        // revision.
        assertEquals("$title（修订）", p.title)
        assertEquals(1, p.revs)
    }

    @Test fun job41_draftsSaveContinuePublishDelete() {
        // keep is 2 s old and drop 1 s old, so the draft saved below is newest of the three.
        val keep = post(1, "草稿甲 $tag", status = "draft", at = System.currentTimeMillis() - 2000)
        val drop = post(1, "草稿乙 $tag", status = "draft", at = System.currentTimeMillis() - 1000)
        open("bbs")
        waitForText("单细胞测序数据的质控流程")
        click("发帖")
        waitForText("发布技术分享")
        field("标题").performTextInput("新草稿 $tag")
        click("存草稿")
        toast("已存入草稿箱")
        assertTrue(f.posts.any { it.title == "新草稿 $tag" && it.status == "draft" && it.author == 1 })
        Espresso.pressBack()
        icon("草稿箱")
        waitForText(keep.title)
        // newest first: 新草稿, 乙, 甲
        click("继续编辑")
        waitForText("编辑草稿")
        field("标题").performTextReplacement("改过的草稿 $tag")
        click("存草稿")
        toast("已存入草稿箱")
        Espresso.pressBack()
        waitForText("改过的草稿 $tag") // the list loads again on return
        waitForText(drop.title)
        // Rows now run: edited draft, 乙, 甲. Index 1 is 乙, i.e. drop.
        app.onAllNodesWithText("删除", useUnmergedTree = true)[1].performClick()
        waitForText("删除这篇草稿？")
        // The dialog's confirm button is the last "删除" node on screen.
        app.onAllNodesWithText("删除", useUnmergedTree = true).onLast().performClick()
        waitForText("草稿已删除")
        assertTrue(f.posts.none { it.id == drop.id })
        // After the delete, index 1 is 甲 (keep), so this publishes keep.
        app.onAllNodesWithText("发布", useUnmergedTree = true)[1].performClick()
        waitForText("约 1 分钟")
        waitForText(keep.title)
        assertEquals("published", keep.status)
    }

    @Test fun job42_profileFollowAndPrivateMessage() {
        val p = post(2, "PCR 引物设计心得 $tag")
        open("bbs-post/${p.id}")
        waitForText(p.title)
        click("李娜")
        waitForText("@lina")
        click("关注")
        waitForText("已关注")
        // The pair reads follower 1 (zhangwei) following user 2 (lina).
        assertTrue((1 to 2) in f.follows)
        click("私信")
        waitForText("明天的组会记得带数据")
        // The direct conversation holds exactly the two users, in either order.
        assertTrue(server.db.chat.convs.any { it.kind == "direct" && it.members.toSet() == setOf(1, 2) })
    }

    @Test fun job43_webPageSignsInWithTheAppToken() {
        val p = post(1, "显微镜预约规则 $tag")
        open("bbs-post/${p.id}")
        waitForText(p.title)
        click("张伟")
        waitForText("@zhangwei")
        icon("论坛通知设置")
        // Waits for both the page's own "my profile" icon and a URL loaded into the WebView.
        app.waitUntil(10_000) {
            app.onAllNodesWithContentDescription("我的主页").fetchSemanticsNodes().isNotEmpty() &&
                findWeb(app.activity.window.decorView)?.let { shadowOf(it).lastLoadedUrl != null } == true
        }
        val web = findWeb(app.activity.window.decorView)!!
        val url = shadowOf(web).lastLoadedUrl
        val headers = shadowOf(web).lastAdditionalHttpHeaders
        // %2F is the encoded "/", so the URL carries the bbs/settings path as a parameter.
        assertTrue(url, url.startsWith(root) && url.contains("bbs%2Fsettings") && url.endsWith("&theme=light"))
        // The last token issued to user 1 is the one the app is currently using.
        val token = server.db.tokens.entries.last { it.value == 1 }.key
        assertEquals(token, headers["X-App-Token"])
        // Robolectric's WebView loads nothing: the test makes the request the WebView would make
        val resp = OkHttpClient().newCall(Request.Builder().url(url).apply { headers.forEach { (k, v) -> header(k, v) } }.build()).execute()
        val cookie = resp.header("Set-Cookie")!!
        assertTrue(resp.body!!.string().contains("已登录：张伟"))
        // Stores the cookie as the WebView would have from the response.
        CookieManager.getInstance().setCookie(url, cookie)
        assertEquals(token, f.webHits.last().appToken)
        val jar = CookieManager.getInstance().getCookie(root)
        assertTrue(jar.contains("bbs_session="))
        // later pages (here the forum home) are signed in by the cookie alone
        assertTrue(OkHttpClient().newCall(Request.Builder().url(root).header("Cookie", jar).build()).execute().body!!.string().contains("已登录：张伟"))
        // "bbs_session=abc; Path=/" gives "abc", which must map to user 1.
        assertEquals(1, f.webSessions[cookie.substringAfter('=').substringBefore(';')])
    }

    /**
     * Depth-first search returning the first WebView in the view tree, or null if there is none.
     */
    private fun findWeb(v: android.view.View): WebView? = when (v) {
        is WebView -> v
        is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findWeb(v.getChildAt(it)) }
        else -> null
    }
}
