/*
 * Drives the calendar's month view, agenda, editor and detail through MainActivity against the
 * stub server, signed in as zhangwei. Events are seeded straight into server.db.calendar by
 * stored, and results are read back there under the server.db lock after each UI step. editorOf
 * walks from the month grid to an event's editor, and waitForTag and waitUntilServer poll for up
 * to 10 seconds. ms turns a local date and time into epoch millis in the system zone, both to seed
 * events and to compare the stored start and end.
 */
package cn.belmedex.mtclab.calendar

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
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
    /**
     * A getter, so each read goes to the server's current calendar.
     */
    private val cal get() = server.db.calendar

    /**
     * Uses the system zone, so the millis fall on the device's local day. For example, ms(d, 23,
     * 59) + 59_000 is 23:59:59 of d.
     */
    private fun ms(d: LocalDate, h: Int, m: Int = 0) = d.atTime(h, m).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    /** An event of zhangwei's stored on the server, as if made elsewhere. */
    private fun stored(title: String, d: LocalDate, h: Int = 10, end: Long = ms(d, h + 1)) = synchronized(server.db) {
        // The id is taken and bumped inside the lock. The creator is 1 (zhangwei) and the only
        // participant is 2. By default h = 10 gives 10:00–11:00.
        CalEventRec(cal.nextId++, 1, title, "", ms(d, h), end, listOf(2)).also { cal.events += it }
    }

    /** From the month view: the event's card on its (selected) day, its detail, 编辑. */
    private fun editorOf(e: CalEventRec, d: LocalDate) {
        // The day must be selected first, because only the selected day's cards show.
        app.onNodeWithTag("cal_day_$d").performClick(); waitForTag("cal_event_${e.id}")
        app.onNodeWithTag("cal_event_${e.id}").performClick(); waitForTag("cal_detail")
        app.onNodeWithTag("cal_edit").performClick(); waitForTag("cal_title")
    }

    private fun calendar() {
        signIn("zhangwei", "lab-pass-1"); waitForHome()
        open("calendar"); waitForTag("cal_month")
    }

    private fun waitForTag(tag: String) =
        app.waitUntil(10_000) { app.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }

    private fun waitUntilServer(check: () -> Boolean) = app.waitUntil(10_000) {
        // Reads the UI on every round, then checks the server under its lock.
        app.onAllNodesWithTag("cal_month").fetchSemanticsNodes(); synchronized(server.db) { check() }
    }

    /**
     * Has no zero padding: month 3 reads "3月".
     */
    private fun monthText(m: YearMonth) = "${m.year}年${m.monthValue}月"

    @Test fun monthGridAgendaAndTickDone() {
        // The event goes into next month, so the test has to page forward to reach it.
        val next = YearMonth.now().plusMonths(1)
        val e = stored("E18 仪器维护-${System.nanoTime()}", next.atDay(10))
        calendar()
        app.onNodeWithText(monthText(YearMonth.now())).assertExists()
        app.onNodeWithTag("cal_next").performClick(); waitForText(monthText(next))
        app.onNodeWithTag("cal_day_${next.atDay(10)}").performClick()
        waitForText(e.title)
        app.onNodeWithTag("cal_done_${e.id}").performClick()
        // Ticking the card must set completed on the server's record.
        waitUntilServer { e.completed }
        // From next month, two steps back land on the month before the current one.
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
        // single fails on zero or duplicate matches; the nanoTime suffix keeps the title unique.
        val saved = synchronized(server.db) { cal.events.single { it.title == title } }
        assertEquals(listOf(2), saved.participants)
        // The creator is zhangwei (1) and only lina (2) is a participant.
        assertEquals(1, saved.creator)
    }

    @Test fun editThenHomeRefreshes() {
        val today = LocalDate.now()
        // Spans today from 00:00 to 23:59:59, so the event falls on today at any hour the test
        // runs.
        val e = stored("E18 值班-${System.nanoTime()}", today, 0, ms(today, 23, 59) + 59_000)
        calendar()
        editorOf(e, today)
        val title = "E18 值班改期-${System.nanoTime()}"
        app.onNodeWithTag("cal_title").performTextReplacement(title)
        app.onNodeWithTag("cal_save").performClick()
        waitForText("已保存")
        waitUntilServer { e.title == title }
        app.onNodeWithContentDescription("返回").performClick()
        // The schedule item may be below the fold, so it is scrolled to by its key.
        waitForTag("home_list"); app.onNodeWithTag("home_list").performScrollToKey("schedule")
        waitForText(title)
    }

    @Test fun openByIdAndDelete() {
        val e = stored("E18 借用离心机-${System.nanoTime()}", LocalDate.now().plusDays(3))
        signIn("zhangwei", "lab-pass-1"); waitForHome()
        // Opens the event by its id, with no paging through months.
        open("event/${e.id}"); waitForTag("cal_detail")
        app.onNodeWithTag("cal_delete").performClick(); waitForText("删除日程")
        app.onNodeWithTag("cal_delete_confirm").performClick()
        waitForText("已删除")
        assertTrue(synchronized(server.db) { cal.events.none { it.id == e.id } })
    }

    /** The editor's rules: title required, end after start (the server's refusal shown in the editor), duration chips, all-day covers 00:00–23:59:59. */
    @Test fun editorRules() {
        val d = YearMonth.now().plusMonths(1).atDay(12)
        val e = stored("E18 培训-${System.nanoTime()}", d)
        calendar()
        app.onNodeWithTag("cal_next").performClick(); waitForText(monthText(YearMonth.from(d)))
        editorOf(e, d)
        app.onNodeWithTag("cal_title").performTextReplacement("  ")
        app.onNodeWithTag("cal_save").performClick()
        waitForText("标题不能为空")
        app.onNodeWithTag("cal_title").performTextReplacement(e.title)
        // The end time is 11:00; choosing 9 sets an end of 9:00, before the 10:00 start.
        app.onNodeWithText("11:00").performClick()
        app.onNodeWithContentDescription("9 hours").performClick()
        app.onNodeWithText("确定").performClick()
        waitForText("结束时间要晚于开始时间")
        // 保存 anyway: the server's refusal shows over the editor, beside the warning, and nothing is stored.
        app.onNodeWithTag("cal_save").performClick()
        val inEditor = hasText("结束时间要晚于开始时间") and hasAnyAncestor(hasTestTag("calEditor"))
        // Two matches: the editor's own warning and the server's refusal shown over it.
        app.waitUntil(10_000) { app.onAllNodes(inEditor, true).fetchSemanticsNodes().size == 2 }
        // The refused save leaves the stored end at 11:00.
        assertEquals(ms(d, 11), e.end)
        // The refusal goes away and the warning stays.
        app.waitUntil(10_000) { app.onAllNodes(inEditor, true).fetchSemanticsNodes().size == 1 }
        // Sets the end to the start plus two hours: 10:00 → 12:00, which clears the warning.
        app.onNodeWithText("2 小时").performClick()
        app.onNodeWithText("12:00").assertExists()
        assertTrue(app.onAllNodesWithText("结束时间要晚于开始时间").fetchSemanticsNodes().isEmpty())
        app.onAllNodes(isToggleable()).onFirst().performClick() // 全天
        app.onNodeWithTag("cal_save").performClick()
        waitForText("已保存")
        // All day moves the start to 00:00 of d and the end to 23:59:59.
        waitUntilServer { e.start == ms(d, 0) }
        assertEquals(ms(d, 23, 59) + 59_000, e.end)
    }
}
