package cn.belmedex.mtclab.calendar

import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import cn.belmedex.mtclab.AppTest
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.CalEventRec

/** JOBS.md jobs 24–26 (calendar) through MainActivity against stubs/server, signed in as zhangwei. */
@RunWith(RobolectricTestRunner::class)
class CalendarJobsTest : AppTest() {
    private val cal get() = server.db.calendar

    private fun ms(d: LocalDate, h: Int, m: Int = 0) = d.atTime(h, m).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    /** An event of zhangwei's stored on the server, as if made elsewhere. */
    private fun stored(title: String, d: LocalDate, h: Int = 10) = synchronized(server.db) {
        CalEventRec(cal.nextId++, 1, title, "", ms(d, h), ms(d, h + 1), listOf(2)).also { cal.events += it }
    }

    private fun calendar() {
        signIn("zhangwei", "lab-pass-1"); waitForText("最近动态")
        open("calendar"); waitForTag("cal_month")
    }

    private fun waitForTag(tag: String) =
        app.waitUntil(10_000) { app.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }

    private fun waitUntilServer(check: () -> Boolean) = app.waitUntil(10_000) {
        app.onAllNodesWithTag("cal_month").fetchSemanticsNodes(); synchronized(server.db) { check() }
    }

    private fun monthText(m: YearMonth) = "${m.year}年${m.monthValue}月"

    @Test fun monthGridAgendaAndTickDone() {
        val next = YearMonth.now().plusMonths(1)
        val e = stored("E18 仪器维护-${System.nanoTime()}", next.atDay(10))
        calendar()
        app.onNodeWithText(monthText(YearMonth.now())).assertExists()
        app.onNodeWithTag("cal_next").performClick(); waitForText(monthText(next))
        app.onNodeWithTag("cal_day_${next.atDay(10)}").performClick()
        waitForText(e.title)
        app.onNodeWithTag("cal_done_${e.id}").performClick()
        waitUntilServer { e.completed }
        app.onNodeWithTag("cal_prev").performClick(); app.onNodeWithTag("cal_prev").performClick()
        waitForText(monthText(YearMonth.now().minusMonths(1)))
        app.onNodeWithTag("cal_today").performClick(); waitForText(monthText(YearMonth.now()))
        app.onNodeWithTag("cal_view").performClick()
        waitForTag("cal_event_${e.id}")
    }

    @Test fun createWithParticipant() {
        calendar()
        val title = "E18 论文讨论-${System.nanoTime()}"
        app.onNodeWithTag("cal_new").performClick(); waitForTag("cal_title")
        app.onNodeWithTag("cal_title").performTextInput(title)
        app.onNodeWithText("添加参与者").performClick(); waitForText("选择参与者")
        waitForText("李娜"); app.onNodeWithText("李娜").performClick()
        app.onNodeWithText("确定（1）").performClick()
        app.onNodeWithTag("cal_save").performClick()
        waitForText("已创建日程")
        val saved = synchronized(server.db) { cal.events.single { it.title == title } }
        assertEquals(listOf(2), saved.participants)
        assertEquals(1, saved.creator)
    }
}
