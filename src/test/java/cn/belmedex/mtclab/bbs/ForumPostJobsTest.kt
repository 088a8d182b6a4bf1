/*
 * Drives a forum post's screen through the app's UI against the stub server, then checks the
 * server's records. openPost seeds a post with two replies under the server.db lock, opens the
 * post's route and waits until the post and its second reply show. Each test starts from openPost.
 * The assertions read fields of the seeded FPost and FReply objects, so these must be the objects
 * the server changes when the UI acts.
 */
package cn.belmedex.mtclab.bbs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTextInput
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import stubs.server.FPost
import stubs.server.FReply
import stubs.server.LabRecData

/** JOBS.md 39: a post and its replies, from MainActivity against stubs/server, as zhangwei (staff). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h891dp")   // Robolectric #8460: a text field in a Dialog never idles on windows wider than 320dp
class ForumPostJobsTest : ForumAppTest() {
    /** A post of lina's with a reply of hers ("第一楼") and one of zhangwei's ("第二楼"), opened. */
    private fun openPost(kind: String, second: String? = null): Triple<FPost, FReply, FReply> {
        // One timestamp serves the post and both replies.
        val now = System.currentTimeMillis()
        // The tag suffix keeps this post's title apart from other tests' posts, so
        // waitForText(p.title) matches only this post.
        val p = FPost(f.newId(), 2, kind, "移液枪校准周期 $tag", "移液枪多久校准一次？", 3, listOf("移液枪"), "published", now)
        val r1 = FReply(f.newId(), p.id, 2, "<p>第一楼 $tag</p>", 1, now)
        // Replies are numbered 1 and 2 here, so a reply sent from the screen becomes #3. The
        // second argument replaces only this reply's HTML.
        val r2 = FReply(f.newId(), p.id, 1, second ?: "<p>第二楼 $tag</p>", 2, now)
        // Written under the same lock the other server reads use, so the lists are not read
        // mid-update.
        synchronized(server.db) { f.posts += p; f.replies += r1; f.replies += r2 }
        open("bbs-post/${p.id}")
        waitForText(p.title)
        // Waiting for the title alone would not show that the replies have loaded.
        waitForText("第二楼")
        return Triple(p, r1, r2)
    }

    @Test fun replyQuotingWithMentionAndImage() {
        val (p, _, _) = openPost("share")
        click("引用")
        // The first 引用 button quotes reply #1, lina's.
        waitForText("引用 #1 李娜")
        field("写回复").performTextInput("谢谢 @li")
        // Counted before the lookup, because the quote header and the reply author already show
        // 李娜. The wait below then needs one more node than that: the suggestion.
        val names = app.onAllNodesWithText("李娜", useUnmergedTree = true).fetchSemanticsNodes().size
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS) // the @ lookup waits 300 ms for more typing
        app.waitUntil(10_000) { app.onAllNodesWithText("李娜", useUnmergedTree = true).fetchSemanticsNodes().size > names }
        // The suggestion is the newest 李娜 node, so onLast picks it.
        app.onAllNodesWithText("李娜", useUnmergedTree = true).onLast().performClick()
        // the photo picker answers with a picture
        val png = File(app.activity.cacheDir, "pick$tag.png").apply { writeBytes(LabRecData.PNG_1PX) }
        icon("图片")
        val act = shadowOf(app.activity)
        val picker = act.nextStartedActivityForResult
        // Hands the picker's result back to the activity, as the system would, on the UI thread.
        app.runOnUiThread { act.receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png))) }
        // Waits both for the send button and for the server to record the upload.
        app.waitUntil(10_000) { app.onAllNodesWithText("发送").fetchSemanticsNodes().isNotEmpty() && f.uploads.isNotEmpty() }
        val up = f.uploads.last()
        assertTrue(up.bytes.contentEquals(LabRecData.PNG_1PX))
        // The server must serve the uploaded bytes back unchanged at the file's URL.
        assertTrue(okhttp3.OkHttpClient().newCall(okhttp3.Request.Builder().url(root + "bbs/files/${up.id}/").build()).execute().body!!.bytes().contentEquals(up.bytes))
        click("发送")
        waitForText("#3 · ")
        waitForText("谢谢 @李娜")
        // The newest reply of this post is the one just sent.
        val r = f.replies.last { it.post == p.id }
        // The @ choice is stored as user 2's id, lina's.
        assertEquals(listOf(2), r.mentions)
        // The quote comes first, and the picture is linked by its upload id.
        assertTrue(r.html, r.html.startsWith("<blockquote><p>@李娜 #1") && r.html.contains("<img src=\"/bbs/files/${up.id}/\">"))
    }

    @Test fun reactFavouriteFollowAcceptAndModerate() {
        val (p, _, r2) = openPost("help")
        icon("表情回应")
        click("👍")
        waitForText("👍 1")
        // Reactions map each emoji to the set of user ids; 1 is zhangwei.
        assertEquals(setOf(1), p.reactions["👍"])
        icon("收藏")
        toast("已收藏")
        click("关注")
        toast("已关注，TA 发新帖时会通知你")
        // Here (1 to 2) means user 1 follows user 2, the post's author.
        assertTrue(1 in p.favs && (1 to 2) in f.follows)
        click("采纳")
        toast("已采纳为最佳答案")
        // Accepting zhangwei's reply also marks the post solved.
        assertTrue(p.acceptedId == r2.id && p.solved)
        icon("更多")
        click("置顶")
        toast("已置顶")
        icon("更多")
        click("设为精华")
        waitForText("已设为精华")
        assertTrue(p.pinned && p.featured)
    }

    @Test fun reportEditAndDeleteWithNotes() {
        val quote = "<blockquote><p>@李娜 #1：第一楼 $tag</p></blockquote>"
        // zhangwei's reply holds a quote, an @ link and a picture, so the edit below can show that
        // they survive.
        val (p, r1, r2) = openPost("share", "$quote<p>第二楼 $tag <a class=\"mention\" data-uid=\"2\" href=\"/bbs/u/2/\">@李娜</a></p><p><img src=\"/bbs/files/7/\"></p>")
        click("举报")
        waitForText("补充说明")
        click("不友善")
        field("补充说明").performTextInput("言辞过激")
        click("提交")
        toast("已提交举报，管理员会尽快处理")
        // The first 举报 applies to reply #1, and the 不友善 reason is sent as "abuse".
        assertTrue(f.reports.any { it.reply == r1.id && it.reason == "abuse" && it.detail == "言辞过激" })
        // The last 编辑 belongs to zhangwei's reply, r2.
        app.onAllNodesWithText("编辑", useUnmergedTree = true).onLast().performScrollTo().performClick()
        waitForText("编辑回复")
        // The editor shows only the reply's text, found by 第二楼, not its HTML.
        field("第二楼").performTextReplacement("第二楼已改 $tag @李娜")
        click("保存")
        toast("回复已修改")
        // the quote, the @ link and the picture stay; only the text is new
        assertEquals("$quote<p>第二楼已改 $tag <a class=\"mention\" data-uid=\"2\" href=\"/bbs/u/2/\">@李娜</a></p><p><img src=\"/bbs/files/7/\"></p>", r2.html)
        // The first 删除 is reply #1's, so staff delete lina's reply.
        app.onAllNodesWithText("删除", useUnmergedTree = true).onFirst().performClick()
        waitForText("删除这条回复？")
        field("删除说明").performTextInput("重复内容")
        // The dialog's confirm button comes after the buttons on the screen.
        app.onAllNodesWithText("删除", useUnmergedTree = true).onLast().performClick()
        waitForText("回复已删除")
        assertTrue(r1.deleted && r1.deleteNote == "重复内容")
        icon("更多")
        click("删除帖子")
        waitForText("删除这篇帖子？")
        field("删除说明").performTextInput("已转到仪器群")
        app.onAllNodesWithText("删除", useUnmergedTree = true).onLast().performClick()
        // The post must both leave the screen and be marked deleted on the server.
        app.waitUntil(10_000) { app.onAllNodesWithText(p.title).fetchSemanticsNodes().isEmpty() && p.status == "deleted" }
        assertEquals("已转到仪器群", p.deleteNote)
    }
}
