package cn.belmedex.mtclab.wenxian

import android.content.Context
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.compose.ui.test.swipe
import androidx.compose.ui.test.click
import androidx.compose.ui.geometry.Offset
import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonArray
import java.io.File
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.server.WenxianData
import stubs.server.WxAnnRec
import stubs.server.WxPaperRec

/** JOBS.md 33-36: the reader, its annotations, notes and AI panel, from MainActivity against stubs/server. */
@RunWith(RobolectricTestRunner::class)
// Robolectric #8460: a text field in a Dialog never idles on windows wider than 320dp; PDF pages through WenxianPdfShadows
@Config(qualifiers = "w320dp-h891dp", shadows = [WenxianShadowPfd::class, WenxianShadowPdfRenderer::class, WenxianShadowPdfPage::class])
class WenxianReaderJobsTest : WenxianAppTest() {
    private fun readerPaper() = paper(
        listOf("Reader paper $tag", "G. Hu, K. Yan", "PNAS 2020", "Cells were grown at 37 degrees for 48 hours.", "Yeast strains were engineered for flux."),
        listOf("Page two reports growth rates of 0.4 per hour.", "Growth slowed after glucose ran out."),
    )

    /** An annotation of zhangwei's on page 1, over the paper's 4th line. */
    private fun ann(p: WxPaperRec): WxAnnRec = synchronized(server.db) {
        val line = p.text.pages[0][3]
        WxAnnRec(wx.newId(), p.id, 1, 1, "highlight", "green", JsonArray().apply { add(com.google.gson.Gson().toJsonTree(WenxianData.lineBox(p.text, line).toList())) },
            line.text, null, "2026-12-14T11:00:00+08:00").also { wx.anns += it }
    }

    /** Opens [p] from the library: the reader shows its pages. */
    private fun openReader(p: WxPaperRec, page: Int = 1) {
        open("wenxian"); waitForText(p.title!!); click(p.title!!)
        waitForText("$page / ${p.text.pages.size}")
    }

    /** Lets [ms] of the app's clock pass (debounced saves), then waits for [cond] on the server. */
    private fun after(ms: Long, cond: () -> Boolean) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); serverHas(cond)
    }

    /** The reader's top-bar buttons (icons without labels): 0 back, 1 AI, 2 annotations, 3 notes, 4 menu. */
    private fun topButton(i: Int) {
        val all = app.onAllNodes(hasClickAction()); val n = all.fetchSemanticsNodes()
        all[n.indices.filter { n[it].boundsInRoot.bottom <= 64f }.sortedBy { n[it].boundsInRoot.left }[i]].performClick()
    }

    private fun closeSheet() {
        // a focused text field takes the first tap (it gives up focus): tap until the sheet is gone
        app.waitUntil(10_000) {
            app.onAllNodesWithContentDescription("Close sheet").fetchSemanticsNodes().isEmpty().also { if (!it) desc("Close sheet").performClick() }
        }
    }

    /** Page [n]'s image, once rendered. */
    private fun page(n: Int) = app.onAllNodesWithContentDescription("第 $n 页").onFirst()
        .also { app.waitUntil { app.onAllNodesWithContentDescription("第 $n 页").fetchSemanticsNodes().isNotEmpty() } }

    @Test fun readJumpZoomAndLastPage() {
        val p = paper(listOf("Four pages $tag", "G. Hu, K. Yan", "PNAS 2020"), listOf("Two."), listOf("Three."), listOf("Four."))
        openReader(p)
        val cached = File(ApplicationProvider.getApplicationContext<Context>().cacheDir, "wenxian/${p.id}_${p.pdf.size}.pdf")
        assertTrue(cached.readBytes().contentEquals(p.pdf))
        topButton(4); click("文献信息")
        waitForText("G. Hu, K. Yan"); waitForText("PNAS · 2020"); waitForText("4 页")
        click("确定")
        // jump to page 3: shown, and saved as the last page
        topButton(4); click("跳转页码"); waitForText("跳到页码（1–4）")
        app.onNode(hasSetTextAction()).performTextReplacement("3"); click("跳转")
        waitForText("3 / 4")
        after(2000) { p.lastPage == 3 }
        // pinch to zoom, then 重置缩放
        val page = page(3)
        val w0 = page.fetchSemanticsNode().size.width
        page.performTouchInput { pinch(center - Offset(20f, 0f), center - Offset(120f, 0f), center + Offset(20f, 0f), center + Offset(120f, 0f)) }
        app.waitUntil { app.onAllNodesWithContentDescription("第 3 页").onFirst().fetchSemanticsNode().size.width > w0 }
        topButton(4); click("重置缩放")
        app.waitUntil { app.onAllNodesWithContentDescription("第 3 页").onFirst().fetchSemanticsNode().size.width == w0 }
        // leave and come back: it opens on page 3
        topButton(0); waitForText(p.title!!); click(p.title!!)
        waitForText("3 / 4")
    }

    @Test fun annotateCommentColourDelete() {
        val p = readerPaper(); val a = ann(p)
        openReader(p)
        val page1 = page(1)
        val w = page1.fetchSemanticsNode().size.width.toFloat(); val h = page1.fetchSemanticsNode().size.height.toFloat()
        val line = WenxianData.lineBox(p.text, p.text.pages[0][4])
        // a highlight dragged over line 5 takes that line's text
        click("高亮"); app.waitForIdle()
        page1.performTouchInput { swipe(Offset(line[0] * w + 2, (line[1] + line[3] / 2) * h), Offset((line[0] + 0.4f) * w, (line[1] + line[3] / 2) * h + 4), 300) }
        serverHas { wx.anns.any { it.paper == p.id && it.kind == "highlight" && it.text == p.text.pages[0][4].text && it.color == "yellow" } }
        // an underline over blank paper has no text to take
        click("下划线"); app.waitForIdle()
        page1.performTouchInput { swipe(Offset(0.2f * w, 0.8f * h), Offset(0.6f * w, 0.85f * h), 300) }
        waitForText("框里没有识别到文字")
        // a sticky note where the page is tapped, in purple
        click("便签"); app.waitForIdle()
        val swatches = app.onAllNodes(hasClickAction() and hasAnySibling(hasText("点一下放便签")))
        swatches.fetchSemanticsNodes().let { n -> swatches[n.indices.filter { n[it].size.width == n[it].size.height }.sortedBy { n[it].boundsInRoot.left }[3]] }.performClick()
        page1.performTouchInput { click(Offset(0.5f * w, 0.7f * h)) }
        waitForText("第 1 页 · 便签")
        app.onNode(hasSetTextAction()).performTextInput("记一下 $tag"); click("保存")
        serverHas { wx.anns.any { it.paper == p.id && it.kind == "note" && it.comment == "记一下 $tag" && it.color == "purple" } }
        assertEquals(3, wx.anns.count { it.paper == p.id })
        // the earlier highlight: colour, comment, delete
        topButton(2)
        waitForText(a.text!!)
        desc("更多").performClick()
        click("编辑"); app.waitForIdle()
        val colours = app.onAllNodes(hasClickAction() and hasAnySibling(hasText("颜色")))
        // the sheet's five 24dp swatches (the annotation list's colour filter chips are siblings of a 颜色 too); rightmost: red
        colours.fetchSemanticsNodes().let { n -> colours[n.indices.filter { n[it].size.width == n[it].size.height }.maxBy { n[it].boundsInRoot.left }] }
            .performSemanticsAction(SemanticsActions.OnClick)
        serverHas { a.color == "red" }
        app.onNode(hasSetTextAction() and hasText("批注")).performTextInput("温度条件 $tag")
        click("保存批注")
        serverHas { a.comment == "温度条件 $tag" }
        waitForText("温度条件 $tag")
        desc("更多").performClick(); app.waitForIdle()
        click("删除"); waitForText("删除这条批注？"); click("确定")
        serverHas { wx.anns.none { it.id == a.id } }
        gone("温度条件 $tag")
    }

    private fun myNotes(p: WxPaperRec) = wx.notes.filter { it.paper == p.id && it.user == 1 }

    @Test fun notesQuoteNewEditDeleteGenerate() {
        val p = readerPaper(); val a = ann(p)
        openReader(p)
        // quote an annotation into a note: a new note 学习笔记 holds it
        topButton(2); waitForText(a.text!!)
        desc("更多").performClick(); app.waitForIdle(); click("引用到笔记")
        waitForText("已写入新笔记「学习笔记」")
        serverHas { myNotes(p).any { it.title == "学习笔记" && it.body == "> ${a.text} 【p.1】" } }
        closeSheet()
        // new note, typed and saved on leaving it
        topButton(3); waitForText("笔记目录"); click("新建笔记")
        serverHas { myNotes(p).any { it.title == "学习笔记 2" } }
        val n = myNotes(p).single { it.title == "学习笔记 2" }
        app.waitUntil { app.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size == 2 }
        app.onAllNodes(hasSetTextAction()).onLast().performTextInput("第一稿 $tag")
        click("返回")
        serverHas { n.body == "第一稿 $tag" && n.revisions.size == 1 }
        // edit: the earlier text is kept as a revision
        click("学习笔记 2"); click("编辑"); app.waitForIdle()
        app.onAllNodes(hasSetTextAction()).onLast().performTextReplacement("第二稿 $tag")
        click("返回")
        serverHas { n.body == "第二稿 $tag" && n.revisions.map { it.body } == listOf("", "第一稿 $tag") }
        // edited, then the panel swiped away at once: the edit is saved all the same
        click("学习笔记 2"); click("编辑"); app.waitForIdle()
        app.onAllNodes(hasSetTextAction()).onLast().performTextReplacement("第三稿 $tag")
        desc("Drag handle").performSemanticsAction(SemanticsActions.Dismiss)
        app.waitUntil(10_000) { app.onAllNodesWithContentDescription("Drag handle").fetchSemanticsNodes().isEmpty() }
        serverHas { n.body == "第三稿 $tag" }
        topButton(3); waitForText("笔记目录")
        // delete
        click("学习笔记 2"); app.waitForIdle()
        app.onNode(hasClickAction() and hasAnySibling(hasText("返回")) and !hasText("", substring = true) and !hasContentDescription("Drag handle")).performClick()
        click("删除"); waitForText("历史版本也会一起删除"); click("删除")
        serverHas { myNotes(p).none { it.id == n.id } }
        // generate from a template
        waitForText("笔记目录"); click("生成笔记"); click("精读笔记")
        waitForText("已生成笔记「精读笔记」")
        serverHas { myNotes(p).any { it.ai && it.title == "精读笔记" && "Cells were grown at 37 degrees for 48 hours. 【p.1】" in it.body } }
        waitForText("AI 生成")
    }

    @Test fun askQuoteStopQuotaClear() {
        val p = readerPaper(); val a = ann(p)
        val before = wx.left(1)
        val mine = { wx.msgs.filter { it.paper == p.id && it.user == 1 } }
        openReader(p)
        // quote an annotation into a question: the AI panel opens with it
        topButton(2); waitForText(a.text!!)
        desc("更多").performClick(); app.waitForIdle(); click("问 AI")
        waitForText("「${a.text}」 p.1")
        desc("发送").performClick()
        serverHas { mine().any { it.role == "user" && it.quote == a.text && it.content == "请解释这段内容。" } }
        waitForText("论文中与「请解释这段内容。」相关的内容", 30_000) // the answer streams paced; slow under load
        app.waitUntil { app.onAllNodesWithContentDescription("发送").fetchSemanticsNodes().isNotEmpty() }
        // a typed question
        app.onNode(hasSetTextAction()).performTextInput("Which growth rates were measured?")
        desc("发送").performClick()
        waitForText("Page two reports growth rates of 0.4 per hour.", 30_000)
        app.waitUntil { app.onAllNodesWithContentDescription("发送").fetchSemanticsNodes().isNotEmpty() }
        assertEquals(listOf("user", "assistant", "user", "assistant"), mine().map { it.role })
        assertEquals(before - 2, wx.left(1))
        // stop before any text arrives (the server is held till then): the bubble says it was stopped
        synchronized(server.db) {
            app.onNode(hasSetTextAction()).performTextInput("Which strains were engineered?")
            desc("发送").performClick()
            app.waitUntil { app.onAllNodesWithContentDescription("停止").fetchSemanticsNodes().isNotEmpty() }
            desc("停止").performClick(); app.waitForIdle()
        }
        waitForText("⚠ 已停止")
        // stop while the answer streams: what came so far stays, the rest never shows
        app.onNode(hasSetTextAction()).performTextInput("growth yeast cells glucose strains")
        desc("发送").performClick()
        app.waitUntil { app.onAllNodesWithContentDescription("停止").fetchSemanticsNodes().isNotEmpty() }
        desc("停止").performClick()
        app.waitUntil { app.onAllNodesWithContentDescription("发送").fetchSemanticsNodes().isNotEmpty() }
        val full = mine().last().content
        Thread.sleep(1500); app.waitForIdle()
        assertTrue(app.onAllNodesWithText(full.lines().last().take(30), substring = true).fetchSemanticsNodes().isEmpty())
        // today's questions used up: the bubble gives the reason and the panel its quota line
        assertTrue(app.onAllNodesWithText("今天的提问次数已用完，明天再来").fetchSemanticsNodes().isEmpty())
        synchronized(server.db) { wx.asked[1 to LocalDate.now()] = wx.dailyQuota }
        app.onNode(hasSetTextAction()).performTextInput("What was measured?")
        desc("发送").performClick()
        waitForText("⚠ 今天的提问次数已用完，明天再来")
        app.waitUntil(10_000) { app.onAllNodesWithText("今天的提问次数已用完，明天再来").fetchSemanticsNodes().isNotEmpty() } // the panel's line: left <= 0
        // clear
        desc("清空").performClick()
        waitForText("AI 会读完整篇论文")
        serverHas { mine().isEmpty() }
    }
}
