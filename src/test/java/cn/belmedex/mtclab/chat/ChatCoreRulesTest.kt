package cn.belmedex.mtclab.chat

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import com.google.gson.JsonParser
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.ChatConv

/** The rules the chat jobs rest on: poll merge, receipts and unread counts, the 30-message select limit. */
@RunWith(RobolectricTestRunner::class)
class ChatCoreRulesTest : ChatCoreAppTest() {
    /** [user] (2 or 3, signed in on "another phone") calls the chat API. */
    private fun api(user: Int, path: String, body: String) = synchronized(server.db) { server.db.issueToken(server.db.users[user - 1]) }.let { t ->
        OkHttpClient().newCall(Request.Builder().url(root + "api/v1/" + path).header("Authorization", "Token $t")
            .post(body.toRequestBody("application/json".toMediaType())).build()).execute().use { JsonParser.parseString(it.body!!.string()).asJsonObject }
    }

    /** Unread counts on the list and in the title (an @ of me marked), cleared on opening; my message's receipt turns 未读 → 已读 when 王芳 reads. */
    @Test fun unreadCountsAndReceipts() {
        val d = synchronized(server.db) { chat.convs.firstOrNull { it.kind == "direct" && it.members.toSet() == setOf(1, 3) }
            ?: ChatConv(chat.convs.maxOf { it.id } + 1, "direct", null, mutableListOf(1, 3), null).also { chat.convs += it } }
        synchronized(server.db) { chat.reads.getOrPut(d.id) { mutableMapOf() }[1] = chat.messages.maxOf { it.id } }
        signInZhang()
        open("chats")
        waitForText("课题组(3)")
        val before = totalUnread()
        api(3, "chat/send/", """{"conv":${d.id},"text":"第一份样品 $tag","cid":"r1$tag"}""")
        api(3, "chat/send/", """{"conv":${d.id},"text":"第二份样品 $tag","cid":"r2$tag"}""")
        waitForText("第二份样品 $tag")
        app.waitUntil(10_000) { app.onAllNodesWithText("2").fetchSemanticsNodes().isNotEmpty() } // the row's badge
        app.waitUntil(10_000) { totalUnread() == before + 2 } // the list's title, "消息(n)"
        val g = synchronized(server.db) { ChatConv(chat.convs.maxOf { it.id } + 1, "group", "提醒群$tag", mutableListOf(1, 3), 3).also { chat.convs += it } }
        api(3, "chat/send/", """{"conv":${g.id},"text":"@张伟 看一下 $tag","cid":"r3$tag","mentions":[1]}""")
        waitForText("[有人@我]")
        app.waitUntil(10_000) { totalUnread() == before + 3 }
        openConv("第二份样品 $tag") // its row (提醒群's avatars show 王芳 too)
        waitServer { chat.reads[d.id]?.get(1) == chat.messages.last { it.conv == d.id }.id }
        app.onNode(hasSetTextAction()).performTextInput("收到，马上处理 $tag")
        node("发送").performClick()
        waitForText("未读")
        api(3, "chat/read/", """{"conv":${d.id}}""")
        waitForText("已读")
    }

    /** Poll merge: lina's typing shows in the title; my message shows once (the poll's copy replaces my pending bubble by cid); lina's recall replaces hers by id. */
    @Test fun pollMergesByCidAndId() {
        signInZhang()
        openConv("李娜")
        val sent = api(2, "chat/send/", """{"conv":1,"text":"这条稍后撤回 $tag","cid":"m1$tag"}""").getAsJsonObject("message")
        longPressWait("这条稍后撤回 $tag")
        api(2, "chat/typing/", """{"conv":1}""")
        waitForText("对方正在输入…")
        app.onNode(hasSetTextAction()).performTextInput("只出现一次 $tag")
        node("发送").performClick()
        waitForText("未读")
        api(2, "chat/recall/", """{"id":${sent.get("id").asInt}}""")
        waitForText("李娜撤回了一条消息")
        app.waitUntil(10_000) { app.onAllNodesWithText("这条稍后撤回 $tag", useUnmergedTree = true).fetchSemanticsNodes().isEmpty() }
        assertEquals(1, app.onAllNodesWithText("只出现一次 $tag", useUnmergedTree = true).fetchSemanticsNodes().size)
    }

    /** Select mode takes at most 30 messages: the 31st is refused with "最多选择 30 条". */
    @Test fun selectLimitIsThirty() {
        signInZhang()
        openConv("课题组(3)")
        longPress("课题组历史消息 60"); node("多选").performClick()
        val list = app.onNode(hasScrollToIndexAction())
        for (n in 59 downTo 30) {
            list.performScrollToIndex(60 - n)
            app.onNodeWithContentDescription("选择：课题组历史消息 $n", useUnmergedTree = true).performClick()
        }
        waitToast("最多选择 30 条")
        waitForText("已选 30 条")
    }

    private fun totalUnread(): Int = app.onAllNodesWithText("消息", substring = true).fetchSemanticsNodes()
        .flatMap { it.config.getOrElse(SemanticsProperties.Text) { emptyList() } }
        .firstNotNullOfOrNull { Regex("^消息(?:\\((\\d+)\\))?$").find(it.text) }?.groupValues?.get(1)?.toIntOrNull() ?: 0

    private fun longPressWait(text: String) =
        app.waitUntil(10_000) { app.onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
}
