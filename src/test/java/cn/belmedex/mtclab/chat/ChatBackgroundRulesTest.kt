package cn.belmedex.mtclab.chat

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rule background notifications rest on: a muted conversation notifies only when I am @-mentioned. */
@RunWith(RobolectricTestRunner::class)
class ChatBackgroundRulesTest : ChatBackgroundAppTest() {
    // zhangwei has muted 课题组 (conv 2) on the server; bootstrap tells the app
    override fun beforeSignIn() = synchronized(server.db) { server.db.chat.muted.getOrPut(1) { mutableSetOf() } += 2; Unit }

    @Test fun mutedConversationNotifiesOnlyOnMention() {
        assertEquals(setOf(2), repo.state.value.muted)
        toBackground()
        linaSays("有人借一下移液枪吗", conv = 2)
        await { repo.state.value.convs[2]?.last?.text == "有人借一下移液枪吗" }
        Thread.sleep(300) // the notifications of a poll follow its state
        assertNull(notification(2))

        linaSays("@张伟 下午的会你来主持", conv = 2, mentions = "[1]")
        await { notification(2) != null }
        assertEquals("[有人@我] 李娜：@张伟 下午的会你来主持", notification(2)!!.text())
    }
}
