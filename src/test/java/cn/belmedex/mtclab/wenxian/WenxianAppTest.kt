package cn.belmedex.mtclab.wenxian

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import cn.belmedex.mtclab.AppTest
import org.junit.Before
import stubs.server.WenxianData
import stubs.server.WxPaperRec

/** Wenxian tests start signed in as zhangwei, on Home; [paper] adds a paper of theirs with a unique title. */
abstract class WenxianAppTest : AppTest() {
    protected val wx get() = server.db.wenxian
    protected val tag = System.nanoTime().toString().takeLast(6)

    @Before fun signInFirst() {
        signIn("zhangwei", "lab-pass-1")
        waitForHome()
    }

    /** A paper of zhangwei's, its PDF made of [pages] (the first line is its title). */
    protected fun paper(vararg pages: List<String>, setup: WxPaperRec.() -> Unit = {}): WxPaperRec {
        val bytes = WenxianData.pdf(pages.toList())
        return synchronized(server.db) {
            WenxianData.record(wx.newId(), 1, "p$tag.pdf", null, bytes, WenxianData.readPdf(bytes), "2026-12-14T10:00:00+08:00")
                .apply(setup).also { wx.papers += it }
        }
    }

    /** Taps the first node showing [text] (unmerged tree, so a label inside a button counts). */
    protected fun click(text: String, substring: Boolean = false) =
        app.onAllNodesWithText(text, substring, useUnmergedTree = true).onFirst().performClick()

    protected fun desc(d: String): SemanticsNodeInteraction = app.onAllNodesWithContentDescription(d).onFirst()

    protected fun gone(text: String) =
        app.waitUntil(10_000) { app.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty() }

    /** Waits until [cond] holds on the server (the UI is polled meanwhile, so coroutines run). */
    protected fun serverHas(cond: () -> Boolean) = app.waitUntil(10_000) {
        app.onAllNodesWithText("").fetchSemanticsNodes(); synchronized(server.db) { cond() }
    }
}
