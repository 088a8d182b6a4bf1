package cn.belmedex.mtclab.chat

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.server.ChatConv

/** Chat jobs 19 and 20, which type into dialogs (chat info, member pickers, search). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h891dp") // Robolectric #8460: a text field in a Dialog never idles on windows wider than 320dp
class ChatCoreDialogsTest : ChatCoreAppTest() {
    /** Job 19: rename, add and remove a member, mute, clear, then leave a group I own. */
    @Test fun groupManagement() {
        val g = synchronized(server.db) { ChatConv(chat.convs.maxOf { it.id } + 1, "group", "管理群$tag", mutableListOf(1, 2), 1).also { chat.convs += it } }
        post(g.id, 2, "收到 $tag")
        signInZhang()
        openConv("管理群$tag(2)")
        app.onNodeWithContentDescription("聊天信息").performClick()
        node("群聊名称").performClick()
        app.onNode(hasText("群名")).performTextClearance()
        app.onNode(hasText("群名")).performTextInput("测序小组$tag")
        node("保存").performClick()
        waitToast("已修改群名")
        assertEquals("测序小组$tag", g.title)
        app.onNodeWithContentDescription("添加成员").performClick()
        node("王芳").performClick(); node("添加(1)").performClick()
        waitToast("已添加 1 人")
        waitForText("聊天信息(3)")
        assertEquals(listOf(1, 2, 3), g.members)
        app.onNodeWithContentDescription("移出成员").performClick()
        app.onAllNodesWithText("王芳").onLast().performClick(); node("移出(1)").performClick()
        waitToast("已移出 1 人")
        assertEquals(listOf(1, 2), g.members)
        node("消息免打扰").performClick()
        waitServer { g.id in chat.muted[1].orEmpty() }
        node("清空聊天记录").performClick(); node("清空").performClick()
        waitServer { (chat.cleared[g.id]?.get(1) ?: 0) > 0 }
        node("退出群聊").performClick(); node("退出").performClick()
        waitToast("已退出群聊")
        assertEquals(listOf(2), g.members); assertEquals(2, g.owner)
    }

    /** Job 20: global search finds a message and jumps to it; in-conversation search lists the matches. */
    @Test fun globalAndConversationSearch() {
        signInZhang()
        open("chats")
        waitForText("课题组(3)")
        app.onNodeWithContentDescription("搜索").performClick()
        app.onNode(hasSetTextAction()).performTextInput("历史消息 7")
        waitForText("聊天记录")
        // a group's hit reads "王芳：课题组历史消息 7"
        app.waitUntil(10_000) { app.onAllNodesWithText("课题组历史消息 7", substring = true).fetchSemanticsNodes().isNotEmpty() }
        app.onAllNodesWithText("课题组历史消息 7", substring = true)[0].performClick()
        app.waitUntil(15_000) { app.onAllNodesWithText("课题组历史消息 7", useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        app.onNodeWithContentDescription("聊天信息").performClick()
        node("查找聊天记录").performClick()
        app.onAllNodes(hasSetTextAction()).onLast().performTextInput("历史消息 3") // the dialog's, above the chat's input
        app.waitUntil(10_000) { app.onAllNodesWithText("课题组历史消息 39", substring = true).fetchSemanticsNodes().isNotEmpty() }
        app.onAllNodesWithText("没有找到相关聊天记录").fetchSemanticsNodes().let { assertTrue(it.isEmpty()) }
    }
}
