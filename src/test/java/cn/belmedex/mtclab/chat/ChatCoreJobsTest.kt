package cn.belmedex.mtclab.chat

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.test.core.app.ApplicationProvider
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.ChatConv

/** Chat jobs 9-12, 18-21 as zhangwei runs them against stubs/server, with lina and 王芳 on the other end. */
@RunWith(RobolectricTestRunner::class)
class ChatCoreJobsTest : ChatCoreAppTest() {
    /** Job 9: pin, mute, mark read, remove a conversation; the invisible toggle. */
    @Test fun conversationList() {
        val title = "周报群$tag"
        val g = synchronized(server.db) { ChatConv(chat.convs.maxOf { it.id } + 1, "group", title, mutableListOf(1, 2), 2).also { chat.convs += it } }
        post(g.id, 2, "周报今天交 $tag")
        signInZhang()
        open("chats")
        waitForText("周报今天交 $tag")
        longPress("$title(2)"); node("置顶聊天").performClick()
        waitServer { g.id in chat.pinned[1].orEmpty() }
        longPress("$title(2)"); node("消息免打扰").performClick()
        waitServer { g.id in chat.muted[1].orEmpty() }
        app.onNodeWithContentDescription("免打扰").assertExists()
        longPress("$title(2)"); node("标为已读").performClick()
        waitServer { chat.reads[g.id]?.get(1) == chat.messages.last { it.conv == g.id }.id }
        longPress("$title(2)"); node("删除该聊天").performClick()
        node("删除").performClick()
        waitGone(title)
        waitServer { g.id in chat.removed[1].orEmpty() }
        app.onNodeWithContentDescription("更多").performClick()
        node("隐身").performClick()
        waitToast("已隐身")
        assertTrue(1 in chat.invisible)
        app.onNodeWithContentDescription("更多").performClick()
        node("取消隐身").performClick()
        waitToast("已取消隐身")
        assertTrue(1 !in chat.invisible)
    }

    /** Job 10: a person from the contacts opens a direct chat; group mode creates a group with a title. */
    @Test fun contactsDirectChatAndGroup() {
        signInZhang()
        open("chats")
        app.onNodeWithContentDescription("通讯录").performClick()
        waitForText("wangfang")
        node("王芳").performClick()
        app.waitUntil(10_000) { app.onAllNodesWithContentDescription("聊天信息").fetchSemanticsNodes().isNotEmpty() }
        assertTrue(synchronized(server.db) { chat.convs.any { it.kind == "direct" && it.members.toSet() == setOf(1, 3) } })
        app.onNodeWithContentDescription("返回").performClick()
        app.onNodeWithContentDescription("通讯录").performClick()
        node("发起群聊").performClick()
        app.onNode(hasText("群名（可不填）")).performTextInput("样本组$tag")
        node("李娜").performClick(); node("王芳").performClick()
        node("完成(2)").performClick()
        waitForText("样本组$tag(3)")
        waitForText("创建了群聊")
        val g = synchronized(server.db) { chat.convs.single { it.title == "样本组$tag" } }
        assertEquals(listOf(1, 2, 3), g.members); assertEquals(1, g.owner)
    }

    /** Job 11: the group's history pages back past the first 50; lina's new message arrives through the poll and is read. */
    @Test fun historyPagingAndLiveMessage() {
        signInZhang()
        openConv("课题组(3)")
        waitForText("课题组历史消息 60")
        val list = app.onNode(hasScrollToIndexAction())
        app.waitUntil(15_000) {
            list.performScrollToIndex(list.fetchSemanticsNode().config[SemanticsProperties.CollectionInfo].rowCount - 1)
            app.onAllNodesWithText("课题组历史消息 1").fetchSemanticsNodes().isNotEmpty()
        }
        list.performScrollToIndex(0)
        val m = post(2, 2, "样本已经放进 -80 冰箱 $tag")
        waitForText("样本已经放进 -80 冰箱 $tag")
        waitServer { chat.reads[2]?.get(1) == m.id }
    }

    /** Job 12: in a group, quote lina's message, @ 王芳 from the member picker and send. */
    @Test fun sendTextWithReplyAndMention() {
        val g = synchronized(server.db) { ChatConv(chat.convs.maxOf { it.id } + 1, "group", "引用群$tag", mutableListOf(1, 2, 3), 2).also { chat.convs += it } }
        val asked = post(g.id, 2, "请确认样本编号 $tag")
        signInZhang()
        openConv("引用群$tag(3)")
        waitForText("请确认样本编号 $tag")
        longPress("请确认样本编号 $tag"); node("引用").performClick()
        waitForText("回复 李娜：")
        val input = app.onNode(hasSetTextAction())
        input.performTextInput("@")
        node("王芳").performClick()
        input.performTextInput("编号已核对")
        node("发送").performClick()
        waitServer { chat.messages.any { it.conv == g.id && it.sender == 1 } }
        val sent = synchronized(server.db) { chat.messages.last { it.conv == g.id } }
        assertEquals("@王芳 编号已核对", sent.text)
        assertEquals(asked.id, sent.replyTo)
        assertEquals(listOf<Any>(3), sent.mentions)
        waitForText("李娜：请确认样本编号 $tag")
    }

    /** Job 18: copy lina's message, recall mine (its text comes back into the input), delete hers. */
    @Test fun copyRecallAndDelete() {
        val hers = post(1, 2, "请把引物序列发我 $tag")
        signInZhang()
        openConv("李娜")
        longPress(hers.text!!); node("复制").performClick()
        val clip = ApplicationProvider.getApplicationContext<Context>().getSystemService(ClipboardManager::class.java)
        assertEquals(hers.text, clip!!.primaryClip?.getItemAt(0)?.text?.toString())
        val input = app.onNode(hasSetTextAction())
        input.performTextInput("ATGCGT $tag")
        node("发送").performClick()
        waitForText("未读") // the bubble is the server's message now (a pending one has no receipt)
        longPress("ATGCGT $tag"); node("撤回").performClick()
        waitForText("你撤回了一条消息")
        input.assert(hasText("ATGCGT $tag"))
        assertTrue(synchronized(server.db) { chat.messages.single { it.text == "ATGCGT $tag" }.recalled })
        longPress(hers.text!!); node("删除").performClick()
        app.waitUntil(10_000) { app.onAllNodesWithText(hers.text!!, useUnmergedTree = true).fetchSemanticsNodes().isEmpty() }
        waitServer { hers.id in chat.hidden[1].orEmpty() }
    }

    /** Job 18: multi-select two of lina's messages, favourite them, then merge-forward them into 课题组. */
    @Test fun multiSelectFavouriteAndMergeForward() {
        val a = post(1, 2, "数据A $tag"); val b = post(1, 2, "数据B $tag")
        signInZhang()
        openConv("李娜")
        fun pickBoth() {
            longPress(a.text!!); node("多选").performClick()
            app.onNodeWithContentDescription("选择：${b.text}", useUnmergedTree = true).performClick()
            waitForText("已选 2 条")
        }
        pickBoth()
        node("收藏").performClick()
        waitToast("已收藏 2 条")
        assertTrue(synchronized(server.db) { chat.favs.filter { it.owner == 1 }.map { it.source.id }.containsAll(listOf(a.id, b.id)) })
        pickBoth()
        node("转发").performClick()
        node("合并转发（2 条）").performClick()
        node("课题组(3)").performClick()
        node("发送(1)").performClick()
        waitToast("已转发")
        val rec = synchronized(server.db) { chat.messages.last { it.conv == 2 } }
        assertEquals("record", rec.kind)
        assertEquals(listOf(a.text, b.text), rec.record!!.items.map { it.source.text })
    }

    /** Job 21: my favourites, filtered by kind; a text one opened and copied, then deleted. */
    @Test fun favourites() {
        val text = favourite(post(1, 2, "离心机转速 4000 rpm $tag"))
        favourite(postFile(1, 2, "protocol-$tag.pdf", ByteArray(2048), "application/pdf"))
        signInZhang()
        open("chats")
        app.onNodeWithContentDescription("更多").performClick()
        node("我的收藏").performClick()
        waitForText("离心机转速 4000 rpm $tag")
        // back to 全部 while 文件's load waits on the server: 全部 shows its own answer, not 文件's late one
        synchronized(server.db) {
            node("文件").performClick()
            app.waitUntil(10_000) { app.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate) and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty() }
            node("全部").performClick()
            app.waitForIdle()
        }
        waitForText("离心机转速 4000 rpm $tag")
        node("文件").performClick()
        waitForText("protocol-$tag.pdf")
        waitGone("离心机转速 4000 rpm $tag")
        node("全部").performClick()
        waitForText("离心机转速 4000 rpm $tag")
        node("离心机转速 4000 rpm $tag").performClick()
        node("复制").performClick()
        waitToast("已复制")
        longPress("离心机转速 4000 rpm $tag"); node("删除").performClick()
        node("删除").performClick()
        waitGone("离心机转速 4000 rpm $tag")
        waitServer { chat.favs.none { it.id == text.id } }
    }

    /** Job 21: scrolling to the end of my favourites fetches the next page once, with no row twice. */
    @Test fun favouritesNextPage() {
        synchronized(server.db) { chat.favs.removeAll { it.owner == 1 } }
        repeat(23) { favourite(post(1, 2, "第${it + 1}条 $tag")) }
        signInZhang()
        open("chats")
        app.onNodeWithContentDescription("更多").performClick()
        node("我的收藏").performClick()
        waitForText("第22条 $tag")
        val list = app.onAllNodes(hasScrollToIndexAction() and hasAnyAncestor(isDialog()))[0]
        list.performScrollToIndex(19) // the first page's last three rows each ask for the next page
        app.waitUntil(10_000) { runCatching { list.performScrollToIndex(22) }.isSuccess }
        waitForText("第1条 $tag")
        assertEquals(1, app.onAllNodesWithText("第1条 $tag").fetchSemanticsNodes().size)
    }

    /** Job 18: a send the server refuses (I was out of the group for a moment) fails; 重发 delivers it once I'm back. */
    @Test fun resendAfterFailedSend() {
        val g = synchronized(server.db) { ChatConv(chat.convs.maxOf { it.id } + 1, "group", "重发群$tag", mutableListOf(1, 2), 2).also { chat.convs += it } }
        signInZhang()
        open("chats")
        post(g.id, 2, "在吗 $tag")
        openConv("重发群$tag(2)")
        waitForText("在吗 $tag") // a poll has just answered: the next one waits long enough for what follows
        synchronized(server.db) { g.members -= 1 }
        app.onNode(hasSetTextAction()).performTextInput("在的 $tag")
        node("发送").performClick()
        waitToast("发送失败")
        synchronized(server.db) { g.members.add(0, 1) }
        // the row shows its failed mark once the failure reaches the list (the toast may come first)
        app.waitUntil(10_000) { app.onAllNodesWithContentDescription("发送失败，点此重发", useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        app.onNodeWithContentDescription("发送失败，点此重发", useUnmergedTree = true).performClick()
        waitServer { chat.messages.any { it.conv == g.id && it.sender == 1 && it.text == "在的 $tag" } }
        app.waitUntil(10_000) { app.onAllNodesWithContentDescription("发送失败，点此重发", useUnmergedTree = true).fetchSemanticsNodes().isEmpty() }
    }
}
