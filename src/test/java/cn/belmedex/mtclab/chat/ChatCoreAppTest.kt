package cn.belmedex.mtclab.chat

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTouchInput
import cn.belmedex.mtclab.AppTest
import org.robolectric.shadows.ShadowToast
import stubs.server.ChatFavItem
import stubs.server.ChatFile
import stubs.server.ChatMessage

/** What the chat tests share: zhangwei signed in, server-side helpers that act as the other user. */
abstract class ChatCoreAppTest : AppTest() {
    val chat get() = server.db.chat
    /** A suffix that keeps one test's titles apart from another's on the shared server. */
    val tag = System.nanoTime().toString().takeLast(5)

    fun signInZhang() { signIn("zhangwei", "lab-pass-1"); waitForHome() }

    /** [sender] posts [text] in [conv] on the server, as if from another phone; polls wake up. */
    fun post(conv: Int, sender: Int, text: String, mentions: List<Any>? = null): ChatMessage = synchronized(server.db) {
        ChatMessage(chat.messages.maxOf { it.id } + 1, conv, sender, "text", System.currentTimeMillis(), text, null,
            mentions = mentions).also {
            chat.messages += it; chat.version++; (server.db as Object).notifyAll()
        }
    }

    /** Long-presses the node showing exactly [text] (a bubble, not the list's "name：text" preview), once it shows. */
    /** [sender] posts a file [name] in [conv] on the server. */
    fun postFile(conv: Int, sender: Int, name: String, bytes: ByteArray, mime: String): ChatMessage = synchronized(server.db) {
        val f = ChatFile(chat.newId(), name, mime, bytes).also { chat.files += it }
        ChatMessage(chat.messages.maxOf { it.id } + 1, conv, sender, "file", System.currentTimeMillis(), null, null, file = f.id)
            .also { chat.messages += it; chat.version++; (server.db as Object).notifyAll() }
    }

    /** zhangwei's favourite of [m], saved on the server. */
    fun favourite(m: ChatMessage): ChatFavItem = synchronized(server.db) {
        ChatFavItem(chat.newId(), 1, m, "李娜", System.currentTimeMillis(), "msg:${m.id}").also { chat.favs += it }
    }

    fun longPress(text: String) {
        app.waitUntil(10_000) { app.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        // unmerged: the message list is clickable, so its texts merge into the list's own node
        app.onNodeWithText(text, useUnmergedTree = true).performTouchInput { longClick() }
    }

    fun waitGone(text: String, ms: Long = 10_000) =
        app.waitUntil(ms) { app.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty() }

    /** Waits until [cond] holds on the server (touching the UI so the app keeps running). */
    fun waitServer(ms: Long = 10_000, cond: () -> Boolean) = app.waitUntil(ms) {
        app.onAllNodesWithText("#").fetchSemanticsNodes(); synchronized(server.db) { cond() }
    }

    fun waitToast(text: String) = app.waitUntil(10_000) {
        app.onAllNodesWithText("#").fetchSemanticsNodes(); ShadowToast.getTextOfLatestToast()?.contains(text) == true
    }

    /** From the chat list, opens the top-most conversation row showing [title] (avatars show names too). */
    fun openConv(title: String) {
        // open() to the current route would stay pending (and move the next test's app)
        if (app.onAllNodesWithContentDescription("通讯录").fetchSemanticsNodes().isEmpty()) open("chats")
        waitForText(title)
        app.onAllNodesWithText(title)[0].performClick()
        app.waitUntil(10_000) { app.onAllNodesWithContentDescription("聊天信息").fetchSemanticsNodes().isNotEmpty() }
    }

    fun node(text: String): SemanticsNodeInteraction = app.onNodeWithText(text)
}
