package cn.belmedex.mtclab.labrec

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import cn.belmedex.mtclab.AppTest
import org.junit.Before
import stubs.server.LrExpRec
import stubs.server.LrFileRec
import stubs.server.LrSubRec

/** LabRec ("实验记录") tests start signed in as zhangwei, on Home; [openOwnExp] opens an experiment of his. */
abstract class LabrecAppTest : AppTest() {
    protected val lr get() = server.db.labrec
    protected val tag = System.nanoTime().toString().takeLast(6)

    @Before fun home() {
        signIn("zhangwei", "lab-pass-1")
        waitForHome()
    }

    /** Taps the first text [text] (in the unmerged tree, so a label inside a button counts). */
    protected fun click(text: String, substring: Boolean = false) =
        app.onAllNodesWithText(text, substring, useUnmergedTree = true).onFirst().performClick()

    protected fun gone(text: String) =
        app.waitUntil(10_000) { app.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty() }

    /** Scrolls the list until [text] shows (it may still be loading, or below the fold). */
    protected fun scrollTo(text: String) {
        val list = hasScrollToNodeAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)
        repeat(30) {
            if (app.onAllNodesWithText(text, true).fetchSemanticsNodes().isNotEmpty()) return
            runCatching { app.onAllNodes(list).onFirst().performScrollToNode(hasText(text, true)) }
            Thread.sleep(300)
        }
    }

    /** An experiment of zhangwei's with one sub-experiment, made on the server, opened from the list. */
    protected fun openOwnExp(vararg files: Triple<String, String, ByteArray>): Triple<LrExpRec, LrSubRec, List<LrFileRec>> {
        val e = LrExpRec(lr.newId(), 1, "细胞计数$tag", "2026-12-10", "2026-12-12", "", "md")
        val s = LrSubRec(lr.newId(), e.id, "计数一$tag", "2026-12-10", "", "md")
        val fs = files.map { (name, mime, bytes) -> LrFileRec(lr.newId(), s.id, name, mime, bytes, "说明$name", "2026-12-10T10:00:00+08:00") }
        synchronized(server.db) { lr.exps += e; lr.subs += s; lr.files += fs }
        open("labrec")
        scrollTo(e.title)
        click(e.title)
        waitForText(s.title)
        return Triple(e, s, fs)
    }
}
