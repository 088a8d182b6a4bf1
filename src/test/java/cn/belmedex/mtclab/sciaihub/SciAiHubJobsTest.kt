/*
 * Exercises the SCI AI Hub screens through the running app against the stub server, checking each
 * UI step against `server.db.sciAiHub`. `openHub` signs in and opens the article list, and
 * `openPaper` then moves to one article's detail. `publish` adds a feed entry newer than every
 * seeded one. The server sees that entry only after a refresh or sync. The final test calls
 * `SahRepository` and the date helpers directly, with no screen involved.
 */
package cn.belmedex.mtclab.sciaihub

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import cn.belmedex.mtclab.AppTest
import cn.belmedex.mtclab.data.repository.DataStoreRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** JOBS.md job 37 through MainActivity against stubs/server: the SCI AI Hub screens. */
@RunWith(RobolectricTestRunner::class)
class SciAiHubJobsTest : AppTest() {
    /**
     * A getter, so each access reads the stub's current state rather than a snapshot.
     */
    private val hub get() = server.db.sciAiHub

    /**
     * Waiting for the review filter label shows the list screen is up before the tests query it.
     */
    private fun openHub() {
        signIn("zhangwei", "lab-pass-1"); waitForHome()
        open("sci-ai-hub"); waitForText("只看有 AI 点评")
    }

    /** Article rows shown: each has "journal · date". */
    private fun rows() = app.onAllNodesWithText(" · 20", substring = true).fetchSemanticsNodes().size

    /** Scrolls the article list to [title] and opens it. */
    private fun openPaper(title: String) {
        // A journal name appearing means the first page of rows has loaded; the lazy list must
        // then scroll before the row can be clicked.
        waitForText("Lab on a Chip")
        app.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(title))
        app.onNodeWithText(title).performClick()
        waitForText("较早一篇")
    }

    /** A feed entry for [journal] published 2026-12-16, after every seeded one, so it lands on top once fetched. */
    private fun publish(journal: Int, title: String) =
        hub.publish(journal, title, "Test A, Test B", "We report $title. It works.", "10.5555/t.${title.hashCode()}",
            1_797_379_200_000L)

    @Test fun latestPapersFilterSearchAndLoadMore() {
        openHub()
        // The first record in the stub's list is the oldest one, reachable only after every page
        // has loaded.
        val oldest = hub.articles.first().title
        // the last row loads the next page; scroll on until the list says it has no more
        app.waitUntil(10_000) { runCatching { app.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("没有更多了")) }.isSuccess }
        app.onNodeWithText(oldest).assertExists()
        // only-with-review: the list holds just the reviewed papers
        app.onNodeWithText("只看有 AI 点评").performClick()
        // `rows()` counts texts containing " · 20", so with, say, 3 reviewed articles exactly 3
        // rows must remain.
        app.waitUntil(10_000) { rows() == hub.articles.count { it.review != null } }
        waitForText(oldest)
        // search by DOI, from the search screen
        val target = hub.articles.first { it.id == 12 }
        app.onNodeWithContentDescription("搜索论文").performClick()
        app.onNode(hasSetTextAction()).performTextInput(target.doi)
        waitForText(target.title)
        // A DOI is unique, so the search must leave exactly one row.
        assertEquals(1, rows())
    }

    @Test fun journalsListAndRefreshOne() {
        // `nanoTime` makes the title unique across runs, so a leftover article from an earlier run
        // cannot satisfy the wait.
        val title = "Refresh one ${System.nanoTime()}"
        publish(2, title)
        openHub()
        app.onNodeWithText("筛选期刊").performClick()
        // Counted before the refresh: the published entry is only in the feed until the journal is
        // fetched, hence the expected `before + 1` afterwards.
        val before = hub.articles.count { it.journal == 2 }
        waitForText("$before 篇")
        // the title filter narrows the list
        app.onNode(hasSetTextAction()).performTextInput("cell")
        // The "cell" filter must hide other journals; "Nature Methods" disappearing shows it took
        // effect.
        app.waitUntil(10_000) { app.onAllNodesWithText("Nature Methods").fetchSemanticsNodes().isEmpty() }
        app.onNodeWithText("Cell Reports").performClick()
        waitForText("Cell Reports ·")
        app.onNodeWithContentDescription("刷新这个期刊").performClick()
        waitForText("刷新完成，新增 1 篇"); waitForText(title)
        assertEquals(before + 1, hub.articles.count { it.journal == 2 })
        // A successful fetch leaves the journal's `fetched` value above zero.
        assertTrue(hub.journals.first { it.id == 2 }.fetched > 0)
        app.onNodeWithContentDescription("返回").performClick()
        // Back on the journal list, the row's count has picked up the new article.
        waitForText("${before + 1} 篇")
    }

    @Test fun syncAllAfterConfirm() {
        val title = "Sync all ${System.nanoTime()}"
        publish(3, title)
        openHub()
        app.onNodeWithContentDescription("更多").performClick()
        app.onNodeWithText("同步全部期刊").performClick()
        waitForText("每 5 分钟最多同步一次")
        // Opening the dialog alone must not start a sync; `lastSyncAll` stays 0 until 开始同步 is
        // tapped.
        assertEquals(0L, hub.lastSyncAll)
        app.onNodeWithText("开始同步").performClick()
        waitForText("已开始后台同步")
        // Checked right after the confirmation text: the article is already stored and journal 3
        // has not been marked as failed.
        assertTrue(hub.articles.any { it.title == title } && !hub.journals.first { it.id == 3 }.failed)
        // pulling the list down shows the new paper
        app.onNode(hasScrollToIndexAction()).performTouchInput { swipeDown(startY = top + 10f, endY = bottom - 10f, durationMillis = 800) }
        waitForText(title)
    }

    @Test fun detailReadCopyShareAndNewerOlder() {
        openHub()
        // In `ordered()`, the newer neighbour sits one index lower and the older one index higher,
        // which the navigation checks below use.
        val order = hub.ordered()
        val a = hub.articles.first { it.id == 10 }
        openPaper(a.title)
        val shadow = shadowOf(app.activity)
        app.onNodeWithText("阅读原文").performClick()
        // Robolectric records started activities instead of launching them, so the intent's data
        // URL can be read back.
        assertEquals("https://doi.org/${a.doi}", shadow.nextStartedActivity.dataString)
        app.onNodeWithText("复制 DOI").performClick()
        waitForText("已复制 DOI")
        val clip = app.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(a.doi, clip.primaryClip!!.getItemAt(0).text.toString())
        app.onNodeWithContentDescription("分享").performClick()
        // Sharing goes through a chooser, and the actual share intent is wrapped in its
        // `EXTRA_INTENT`.
        val share = shadow.nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains(a.doi))
        app.onNodeWithText("较新一篇").performClick()
        // Newer, then back to `a`, then older: this checks both directions and the return trip.
        waitForText(order[order.indexOf(a) - 1].title)
        app.onNodeWithText("较早一篇").performClick(); waitForText(a.title)
        app.onNodeWithText("较早一篇").performClick(); waitForText(order[order.indexOf(a) + 1].title)
    }

    @Test fun generateTheAiReview() {
        openHub()
        val a = hub.articles.first { it.id == 13 }
        openPaper(a.title)
        app.onNodeWithText("立即生成 AI 点评").performClick()
        waitForText("AI 点评已生成"); waitForText("关键词：")
        // `a` is the server's own record, so after generation its review and `aiGenerated` fields
        // reflect what the server stored.
        assertTrue(a.review!!.contains(a.title) && a.aiGenerated != null)
    }

    /** Rules the jobs rest on: a review already there counts as success; times are epoch ms. */
    @Test fun rules() {
        signIn("zhangwei", "lab-pass-1"); waitForHome()
        val done = hub.articles.first { it.review != null }
        // Called directly, outside the UI; the stored session from the sign-in above lets the
        // repository reach the server.
        val r = runBlocking { SahRepository(DataStoreRepository(app.activity.applicationContext)).regenerate(done.id) }
        assertEquals(SahResult.Ok(done.review!!), r)
        val noon = 1_765_886_400_000L // 2025-12-16T12:00Z
        assertEquals("2025-12-16", sahDate(noon))
        // A zero time gives an empty date string, not a formatted one.
        assertEquals("", sahDate(0))
        // The fifth constructor argument is what `time` returns, unchanged.
        assertEquals(noon, SahArticle(1, "t", null, 0, noon, null, null, null, null, null).time)
    }
}
