package cn.belmedex.mtclab.chat

import androidx.compose.ui.test.onNodeWithContentDescription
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
        longPress(title); node("置顶聊天").performClick()
        waitServer { g.id in chat.pinned[1].orEmpty() }
        longPress(title); node("消息免打扰").performClick()
        waitServer { g.id in chat.muted[1].orEmpty() }
        app.onNodeWithContentDescription("免打扰").assertExists()
        longPress(title); node("标为已读").performClick()
        waitServer { chat.reads[g.id]?.get(1) == chat.messages.last { it.conv == g.id }.id }
        longPress(title); node("删除该聊天").performClick()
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
}
