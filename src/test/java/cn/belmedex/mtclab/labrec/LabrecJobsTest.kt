package cn.belmedex.mtclab.labrec

import android.content.Context
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import java.io.File
import java.util.concurrent.TimeUnit
import org.robolectric.shadows.ShadowLooper
import androidx.test.core.app.ApplicationProvider
import coil.Coil
import coil.ImageLoader
import coil.intercept.Interceptor
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import cn.belmedex.mtclab.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.LabRecData
import stubs.server.LrExpRec
import stubs.server.LrFileRec
import stubs.server.LrSubRec

/** JOBS.md 27-30: LabRec ("实验记录") from MainActivity against stubs/server, signed in as zhangwei. */
@RunWith(RobolectricTestRunner::class)
class LabrecJobsTest : AppTest() {
    private val lr get() = server.db.labrec
    private val tag = System.nanoTime().toString().takeLast(6)

    @Before fun home() {
        // Coil's crossfade runs on SystemClock, which stands still under Robolectric: without it.
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        Coil.setImageLoader(ImageLoader.Builder(ctx).components {
            add(Interceptor { chain -> chain.proceed(chain.request.newBuilder().crossfade(false).build()) })
        }.build())
        signIn("zhangwei", "lab-pass-1")
        waitForHome()
    }

    /** Taps the first text [text] (in the unmerged tree, so a label inside a button counts). */
    private fun click(text: String, substring: Boolean = false) =
        app.onAllNodesWithText(text, substring, useUnmergedTree = true).onFirst().performClick()

    private fun gone(text: String) =
        app.waitUntil(10_000) { app.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty() }

    /** An experiment of zhangwei's with one sub-experiment, made on the server, opened from the list. */
    private fun openOwnExp(vararg files: Triple<String, String, ByteArray>): Triple<LrExpRec, LrSubRec, List<LrFileRec>> {
        val e = LrExpRec(lr.newId(), 1, "细胞计数$tag", "2026-12-10", "2026-12-12", "", "md")
        val s = LrSubRec(lr.newId(), e.id, "计数一$tag", "2026-12-10", "", "md")
        val fs = files.map { (name, mime, bytes) -> LrFileRec(lr.newId(), s.id, name, mime, bytes, "说明$name", "2026-12-10T10:00:00+08:00") }
        synchronized(server.db) { lr.exps += e; lr.subs += s; lr.files += fs }
        open("labrec")
        waitForText(e.title)
        click(e.title)
        waitForText(s.title)
        return Triple(e, s, fs)
    }

    @Test fun browseMineAllMembersFilesAndShared() {
        open("labrec")
        waitForText("小鼠旷场行为学")
        assertTrue(app.onAllNodesWithText("HEK293 转染效率对比").fetchSemanticsNodes().isEmpty())
        click("全部成员")
        waitForText("HEK293 转染效率对比")
        app.onNodeWithText("搜索主题、子实验、文件说明").performTextInput("荧光")
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS) // the search waits 350 ms for more typing
        gone("小鼠旷场行为学")
        waitForText("HEK293 转染效率对比")
        click("全部文件")
        waitForText("24h 荧光")
        assertTrue(app.onAllNodesWithText("转染操作方案").fetchSemanticsNodes().isEmpty())
        click("共享给我", substring = true)
        waitForText("第一次转染")
        assertTrue(lr.subs.first { it.title == "第一次转染" }.shares.contains(1))
    }

    @Test fun deleteAFileASubExperimentAndTheExperiment() {
        val (e, s, fs) = openOwnExp(Triple("数据$tag.csv", "text/csv", "a,b\n1,2\n".toByteArray()))
        val f = fs[0]
        app.onAllNodesWithContentDescription("操作").onFirst().performClick()
        click("删除")
        waitForText("确认删除")
        click("删除")
        gone(f.caption)
        assertTrue(lr.files.none { it.id == f.id })
        app.onAllNodesWithContentDescription("段操作").onFirst().performClick()
        click("删除本段")
        click("删除")
        waitForText("还没有子实验")
        assertTrue(lr.subs.none { it.id == s.id })
        app.onAllNodesWithContentDescription("更多").onFirst().performClick()
        click("删除整个实验")
        click("删除")
        waitForText("小鼠旷场行为学")
        assertTrue(lr.exps.none { it.id == e.id })
    }

    @Test fun galleryAndPdfPreview() {
        val (_, _, fs) = openOwnExp(Triple("方案$tag.pdf", "application/pdf", LabRecData.samplePdf("p$tag")), Triple("图$tag.png", "image/png", LabRecData.PNG_1PX))
        val (pdf, img) = fs
        click(img.caption)
        waitForText("2/2")
        app.onAllNodesWithContentDescription("关闭").onFirst().performClick()
        click(pdf.caption)
        waitForText("1/2")
        click("全文预览")
        waitForText(pdf.name)
        val cached = File(ApplicationProvider.getApplicationContext<Context>().cacheDir, "labrec/${pdf.id}_${pdf.bytes.size}.pdf")
        app.waitUntil(10_000) { app.onAllNodesWithText(pdf.name).fetchSemanticsNodes().isNotEmpty() && cached.exists() && cached.readBytes().contentEquals(pdf.bytes) }
    }
}
