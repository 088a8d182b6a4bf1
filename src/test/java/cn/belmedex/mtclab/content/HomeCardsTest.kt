package cn.belmedex.mtclab.content

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import cn.belmedex.mtclab.AppTest
import java.time.OffsetDateTime
import java.time.ZoneOffset
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.LabExperiment
import stubs.server.LabRecData
import stubs.server.LrFileRec

/** Job 8's dashboard cards (lab-report panel, lab photo, blogs, hot forum post, continue reading) from what the server stores. */
@RunWith(RobolectricTestRunner::class)
class HomeCardsTest : AppTest() {
    private val db get() = server.db
    private fun now() = OffsetDateTime.now(ZoneOffset.ofHours(8)).withNano(0).toString()

    /** Scrolls Home's list to [text] once it has loaded (a card below the fold is not composed yet). */
    private fun scrollTo(text: String) = app.waitUntil(10_000) {
        runCatching { app.onNodeWithTag("home_list").performScrollToNode(hasText(text, substring = true)) }.isSuccess
    }

    @Test fun cardsShowTheWeeksReportsNewestPhotoAndBlogsAndThePhotoOpensLabRec() {
        synchronized(db) {
            // lina (on the submission list) posts this week's report; a new photo lands in LabRec
            db.lab.experiments += LabExperiment(db.lab.newId(), "周报：类器官成像", "", 2, 2, now())
            db.labrec.files += LrFileRec(db.labrec.newId(), 1, "首页.png", "image/png", LabRecData.PNG_1PX, "首页新照片", now())
        }
        signIn("zhangwei", "lab-pass-1"); waitForHome()
        scrollTo("已递交 1 / 1，未递交 0")
        scrollTo("CRISPR 基因编辑入门")
        app.onNodeWithText("文献解读 · 李娜", substring = true).assertExists()
        scrollTo("首页新照片")
        app.onNodeWithText("首页新照片").performClick()
        waitForText("搜索主题、子实验、文件说明")
    }

    @Test fun theForumsMostRepliedPostOpensFromHome() {
        signIn("zhangwei", "lab-pass-1"); waitForHome()
        scrollTo("Western blot 条带模糊的排查记录")
        app.onNodeWithText("2 回复").performClick()
        waitForText("转膜时间缩短到 60 分钟")
    }

    @Test fun continueReadingShowsTheLastOpenedPaperAndOpensTheLibrary() {
        signIn("zhangwei", "lab-pass-1"); waitForHome()
        scrollTo("2 / 2 页")
        app.onNodeWithText("继续阅读").performClick()
        waitForText("未分类")
    }

    @Test fun adminsAreWarnedWhenTheSubmissionListIsEmpty() {
        val roster = synchronized(db) { db.home.reportMembers.toSet().also { db.home.reportMembers.clear() } }
        try {
            signIn("zhangwei", "lab-pass-1"); waitForHome()
            scrollTo("暂无递交名单，请稍后刷新")
        } finally {
            synchronized(db) { db.home.reportMembers += roster }
        }
    }
}
