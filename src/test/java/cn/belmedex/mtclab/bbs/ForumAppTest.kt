/*
 * Base class for the forum UI tests. Before each test it signs in as zhangwei and waits for home.
 * The helpers find nodes by text, label or description, tap them, and wait for them to disappear.
 * post seeds entries straight into the stub server's forum store. On a failure, a rule prints
 * every text and content description on screen, indented by tree depth.
 */
package cn.belmedex.mtclab.bbs

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import cn.belmedex.mtclab.AppTest
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import stubs.server.FPost

/** What the forum job tests share: signed in as zhangwei (staff), taps by text, the screen's texts printed on a failure. */
abstract class ForumAppTest : AppTest() {
    /**
     * A getter, so each access reads server.db.forum afresh.
     */
    protected val f get() = server.db.forum
    /**
     * The last six digits of nanoTime, e.g. "…4512345678" gives "345678". Seeded posts get the tag
     * "t" + this, which keeps one test's posts apart from another's.
     */
    protected val tag = System.nanoTime().toString().takeLast(6)

    /**
     * A higher rule order nests this watcher inside rules of lower order.
     */
    @get:Rule(order = 2) val dump = object : TestWatcher() {
        override fun failed(e: Throwable, d: Description) {
            // Depth-first walk, one space of indent per level. A node with several texts prints
            // them joined by "|".
            fun walk(n: SemanticsNode, depth: Int) {
                val t = n.config.getOrNull(SemanticsProperties.Text)?.joinToString("|")
                val c = n.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString("|")
                // Nodes with neither text nor description print nothing, but their children are
                // still walked.
                if (t != null || c != null) println("SCREEN " + " ".repeat(depth) + (t ?: "") + " {" + (c ?: "") + "}")
                n.children.forEach { walk(it, depth + 1) }
            }
            // useUnmergedTree shows each text in its own node. runCatching keeps a dump error from
            // being reported on top of the test's own failure.
            runCatching { app.onAllNodes(isRoot(), true).fetchSemanticsNodes().forEach { walk(it, 0) } }
        }
    }

    @Before fun home() {
        signIn("zhangwei", "lab-pass-1")
        waitForHome()
    }

    /**
     * Exact match by default. The scroll is wrapped because it fails on nodes outside a scrollable
     * container; the click still follows.
     */
    fun click(text: String, substring: Boolean = false) =
        app.onAllNodesWithText(text, substring, useUnmergedTree = true).onFirst().apply { runCatching { performScrollTo() } }.performClick()

    /** A snackbar [text] shown, then gone (it would cover what lies below it). */
    fun toast(text: String) { waitForText(text); gone(text) }

    fun icon(desc: String) = app.onAllNodesWithContentDescription(desc).onFirst().performClick()

    /**
     * The first node that both contains label as a substring and accepts text input, i.e. a text
     * field showing that label or placeholder.
     */
    fun field(label: String) = app.onAllNodes(hasText(label, substring = true).and(hasSetTextAction())).onFirst()

    /**
     * Substring match, so any longer text still containing text keeps the wait going, for up to 10
     * s.
     */
    fun gone(text: String) =
        app.waitUntil(10_000) { app.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty() }

    /** A stored post of [author]'s ([status] "published" or "draft"). */
    fun post(author: Int, title: String, cat: Int = 1, status: String = "published", at: Long = System.currentTimeMillis()) =
        FPost(f.newId(), author, "share", title, "正文 $title", cat, listOf("t$tag"), status, at).also { synchronized(server.db) { f.posts += it } }
}
