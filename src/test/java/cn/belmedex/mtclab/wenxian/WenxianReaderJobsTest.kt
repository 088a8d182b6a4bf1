package cn.belmedex.mtclab.wenxian

import android.content.Context
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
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
@Config(qualifiers = "w320dp-h891dp") // Robolectric #8460: a text field in a Dialog never idles on windows wider than 320dp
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

    /** Opens [p] from the library: the reader shows its title. */
    private fun openReader(p: WxPaperRec) {
        open("wenxian"); waitForText(p.title!!); click(p.title!!)
        app.waitUntil(10_000) { app.onAllNodes(hasClickAction()).fetchSemanticsNodes().size == 5 }
    }

    /** The reader's top-bar buttons (icons without labels): 0 back, 1 AI, 2 annotations, 3 notes, 4 menu. */
    private fun topButton(i: Int) = app.onAllNodes(hasClickAction())[i].performClick()

    @Test fun readPdfDownloadAndInfo() {
        val p = readerPaper()
        openReader(p)
        val cached = File(ApplicationProvider.getApplicationContext<Context>().cacheDir, "wenxian/${p.id}_${p.pdf.size}.pdf")
        app.waitUntil(10_000) { app.onAllNodesWithText("").fetchSemanticsNodes(); cached.exists() && cached.readBytes().contentEquals(p.pdf) }
        topButton(4); click("文献信息")
        waitForText("G. Hu, K. Yan"); waitForText("PNAS · 2020"); waitForText("2 页")
        click("确定")
    }

    @Test fun annotateCommentColourDelete() {
        val p = readerPaper(); val a = ann(p)
        openReader(p)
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
}
