package cn.belmedex.mtclab.wenxian

import android.content.Context
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import cn.belmedex.mtclab.data.repository.DataStoreRepository
import java.time.LocalDate
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules jobs 34 and 36 rest on: the daily question quota, a box with no text, the streamed answer's events. */
@RunWith(RobolectricTestRunner::class)
class WenxianRulesTest : WenxianAppTest() {
    private val p by lazy { paper(listOf("Rules paper $tag", "M. Ou, R. Xu", "Cell 2023", "Enzyme activity doubled at pH 8."), listOf("Blank below.")) }
    private fun repo() = ApplicationProvider.getApplicationContext<Context>().let { WxRepository(it, DataStoreRepository(it)) }

    @Test fun quotaUsedUpIsShownAndNotSpent() {
        val title = p.title!!
        synchronized(server.db) { wx.asked[1 to LocalDate.now()] = wx.dailyQuota }
        open("wenxian"); waitForText(title); click(title)
        app.waitUntil(10_000) { app.onAllNodes(hasClickAction()).fetchSemanticsNodes().size == 5 }
        app.onAllNodes(hasClickAction())[1].performClick() // the AI panel
        waitForText("今天的提问次数已用完，明天再来")
        click("精读总结")
        waitForText("⚠ 今天的提问次数已用完，明天再来") // and in the answer's bubble
        assertEquals(0, wx.left(1))
        assertTrue(wx.msgs.none { it.paper == p.id })
    }

    @Test fun boxWithoutTextAndTextUnderABox() {
        val vm = WxReaderViewModel(repo())
        vm.open(p.id)
        // an underline over the blank lower half of page 2 stops with the message; nothing is stored
        runBlocking { vm.addAnnotation(floatArrayOf(0.1f, 0.5f, 0.8f, 0.3f), "underline", 2, "red", "") {} }
        assertEquals("框里没有识别到文字", vm.toast.value)
        // a highlight over page 1's 4th line gets that line's text and box from the server
        val line = p.text.pages[0][3]
        val box = stubs.server.WenxianData.lineBox(p.text, line)
        runBlocking { vm.addAnnotation(floatArrayOf(box[0] + 0.01f, box[1] + 0.005f, 0.2f, 0.01f), "highlight", 1, "blue", "ph") {} }
        val a = wx.anns.single { it.paper == p.id }
        assertEquals(line.text, a.text); assertEquals("blue", a.color); assertEquals("ph", a.comment)
        assertEquals(box.toList(), a.rects[0].asJsonArray.map { it.asFloat })
    }

    @Test fun streamEventsAndErrors() = runBlocking {
        val r = repo()
        val ev = r.stream("papers/${p.id}/ask/", mapOf("question" to "enzyme activity", "deep" to false)).toList()
        assertEquals("meta", ev[0]["t"].asString); assertEquals(2, ev[0]["pages"].asInt); assertEquals(wx.left(1), ev[0]["left"].asInt)
        val text = ev.filter { it["t"].asString == "ans" }.joinToString("") { it["d"].asString }
        assertEquals(wx.msgs.last { it.paper == p.id }.content, text)
        assertTrue("Enzyme activity doubled at pH 8. 【p.1】" in text)
        // not an event stream: its JSON error becomes one err event
        val miss = r.stream("papers/999999/ask/", mapOf("question" to "x")).toList()
        assertEquals(listOf("err" to "论文不存在或没有权限"), miss.map { it["t"].asString to it["d"].asString })
    }
}
