/*
 * Runs the paper library end to end through MainActivity against the stub server's database. Each
 * test seeds or imports papers named with the unique tag, so its titles and DOIs cannot clash with
 * seeded data. It drives the UI through text and content-description lookups. It then checks both
 * what the screen shows and what the server stored; serverHas waits for writes that land
 * asynchronously. The 320dp-wide window lets dialog text fields go idle.
 */
package cn.belmedex.mtclab.wenxian

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import java.io.ByteArrayInputStream
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import stubs.server.WenxianData
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** JOBS.md 31-32: the library, from MainActivity against stubs/server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h891dp") // Robolectric #8460: a text field in a Dialog never idles on windows wider than 320dp
class WenxianLibraryJobsTest : WenxianAppTest() {

    /**
     * Top edge in root coordinates: comparing two titles' tops tells which card sits higher in the
     * list.
     */
    private fun top(text: String) = app.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    @Test fun browseStarMoveDeleteAndCreateFolder() {
        val a = paper(listOf("Alpha study $tag", "A. Smith, B. Lee", "Cell 2018"))
        // Only b has an opened time; a never opened is what the unread filter keeps.
        val b = paper(listOf("Beta study $tag", "C. Wu, D. Ma", "Nature 2024")) { opened = "2026-12-15T09:00:00+08:00" }
        open("wenxian")
        waitForText(a.title!!)
        // search, then sort by title and by year
        desc("搜索").performClick()
        app.onNode(hasSetTextAction()).performTextInput(tag)
        // "CRISPR screening" is a seeded paper (the import test waits for it on opening), so its
        // disappearance shows the search narrowed the list to this tag.
        gone("CRISPR screening")
        desc("更多").performClick(); click("标题", substring = true)
        // By title, "Alpha study" sorts above "Beta study".
        app.waitUntil { top(a.title!!) < top(b.title!!) }
        desc("更多").performClick(); click("发表年份", substring = true)
        // By year, b (2024) now sits above a (2018), the reverse of the title order.
        app.waitUntil { top(b.title!!) < top(a.title!!) }
        // filter: unread leaves the one never opened
        click("未读"); gone(b.title!!); waitForText(a.title!!)
        // A second tap on the same chip turns the unread filter off again.
        click("未读"); waitForText(b.title!!)
        // star the first card (b, the newer), then the starred scope
        desc("加星标").performClick()
        // The star change is checked on the server record itself, not only on the icon.
        serverHas { b.starred }
        click("星标", substring = true); gone(a.title!!); waitForText(b.title!!)
        click("全部", substring = true); waitForText(a.title!!)
        // move into the seeded folder 综述
        app.onNodeWithText(a.title!!).performTouchInput { longClick() }
        click("移动到文件夹"); click("综述")
        // The seeded folder has id 1 on the server.
        waitForText("已移动"); serverHas { a.folder == 1 }
        click("📁 综述", substring = true); gone(b.title!!); waitForText(a.title!!)
        click("全部", substring = true); waitForText(b.title!!)
        // delete
        app.onNodeWithText(b.title!!).performTouchInput { longClick() }
        click("删除"); waitForText("不能恢复"); click("确认删除")
        waitForText("已删除"); gone(b.title!!)
        assertTrue(wx.papers.none { it.id == b.id })
        // new folder
        desc("更多").performClick(); click("新建文件夹")
        // The search field opened at the start of the test is still an editable node, so the
        // new-folder dialog's field is the second one.
        app.onAllNodes(hasSetTextAction())[1].performTextInput("方法$tag")
        click("确定")
        // Requiring exactly one match also fails if the folder were created twice.
        serverHas { wx.folders.count { it.name == "方法$tag" && it.owner == 1 } == 1 }
        // the chip row scrolls to the new folder's chip
        app.waitUntil { runCatching { app.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText("📁 方法$tag")) }.isSuccess }
        waitForText("📁 方法$tag")
    }

    @Test fun importPdfsOneDoiAndManyDois() {
        open("wenxian")
        waitForText("CRISPR screening")
        // two files from the document picker: a PDF (titled from its text) and one that is not a PDF
        val pdf = WenxianData.pdf(listOf(listOf("Imported paper $tag", "E. Zhou, F. Qin", "Bioinformatics 2022"), listOf("Second page.")))
        // Each URI is registered with the shadow content resolver to serve fixed bytes: a two-page
        // PDF and plain text that is not a PDF.
        val uris = listOf("content://docs/a$tag.pdf" to pdf, "content://docs/b$tag.pdf" to "plain text".toByteArray()).map { (u, bytes) ->
            Uri.parse(u).also { shadowOf(app.activity.contentResolver).registerInputStreamSupplier(it) { ByteArrayInputStream(bytes) } }
        }
        click("导入论文"); click("添加 PDF")
        val shadow = shadowOf(app.activity)
        // Drains started activities until the document picker request, skipping any others
        // launched before it.
        val started = generateSequence { shadow.nextStartedActivityForResult }.first { it.intent.action == Intent.ACTION_OPEN_DOCUMENT }
        // Two items in the ClipData, as a picker returns a multi-file selection.
        val result = Intent().apply { clipData = ClipData.newRawUri("", uris[0]).apply { addItem(ClipData.Item(uris[1])) } }
        shadow.receiveResult(started.intent, Activity.RESULT_OK, result)
        // One file is imported and the other reported as not a PDF, in a single message.
        waitForText("成功 1 篇；paper.pdf：不是 PDF 文件")
        waitForText("Imported paper $tag")
        val p = wx.papers.single { it.title == "Imported paper $tag" }
        // The second line "E. Zhou, F. Qin" is split at the comma into two authors, the year comes
        // from "Bioinformatics 2022", and both pages are kept.
        assertEquals(listOf("E. Zhou", "F. Qin"), p.authors); assertEquals("2022", p.year); assertEquals(2, p.text.pages.size)
        assertTrue(p.pdf.contentEquals(pdf))
        // one DOI
        click("导入论文"); click("通过 DOI 添加")
        app.onNode(hasSetTextAction()).performTextInput("10.1234/one$tag")
        click("添加")
        waitForText("已导入 1 篇"); waitForText("10.1234/one$tag")
        assertTrue(wx.papers.any { it.doi == "10.1234/one$tag" && it.owner == 1 })
        // many DOIs, one of them not a DOI and one already in the library
        click("导入论文"); click("添加多个 DOI")
        // Four lines: two new DOIs, one invalid entry and one DOI imported just before.
        app.onNode(hasSetTextAction()).performTextInput("10.1234/m1$tag\n10.1234/m2$tag\nnot-a-doi\n10.1234/one$tag")
        click("添加")
        waitForText("导入 2 篇；不是有效的 DOI：not-a-doi；已在文库中：10.1234/one$tag")
        // Three records in total shows the repeated DOI did not add a second one.
        serverHas { wx.papers.count { it.doi in setOf("10.1234/m1$tag", "10.1234/m2$tag", "10.1234/one$tag") } == 3 }
    }
}
