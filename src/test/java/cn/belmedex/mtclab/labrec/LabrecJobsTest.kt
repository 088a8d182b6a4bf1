/*
 * Drives LabRec through the running app against the stub server, and after each UI step checks the
 * server's in-memory lists (`lr.exps`, `lr.subs`, `lr.files`) to confirm the change reached them.
 * The navigation helpers, `openOwnExp` and `tag` are inherited. `openOwnExp` creates the test's
 * own experiment with the given attachments and opens it. It returns the records that the
 * assertions compare against.
 */
package cn.belmedex.mtclab.labrec

import android.content.Context
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import java.io.File
import java.util.concurrent.TimeUnit
import org.robolectric.shadows.ShadowLooper
import androidx.test.core.app.ApplicationProvider
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.LabRecData

/** JOBS.md 27-30: LabRec ("实验记录") from MainActivity against stubs/server, signed in as zhangwei. */
@RunWith(RobolectricTestRunner::class)
class LabrecJobsTest : LabrecAppTest() {
    @Test fun browseMineAllMembersFilesAndShared() {
        open("labrec")
        waitForText("小鼠旷场行为学")
        // The default list shows only the signed-in user's experiments, so another member's
        // experiment must be absent until the all-members filter is chosen.
        assertTrue(app.onAllNodesWithText("HEK293 转染效率对比").fetchSemanticsNodes().isEmpty())
        click("全部成员")
        scrollTo("HEK293 转染效率对比") // the class's other tests add experiments above it
        app.onNodeWithText("搜索主题、子实验、文件说明").performTextInput("荧光")
        // 400 ms clears the 350 ms wait with 50 ms to spare, so the filtered query runs before the
        // checks below.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS) // the search waits 350 ms for more typing
        gone("小鼠旷场行为学")
        waitForText("HEK293 转染效率对比")
        click("全部文件")
        waitForText("24h 荧光")
        assertTrue(app.onAllNodesWithText("转染操作方案").fetchSemanticsNodes().isEmpty())
        click("共享给我", substring = true)
        waitForText("第一次转染")
        // The UI listing is cross-checked on the server: the sub-experiment's shares include user
        // id 1.
        assertTrue(lr.subs.first { it.title == "第一次转染" }.shares.contains(1))
    }

    @Test fun deleteAFileASubExperimentAndTheExperiment() {
        // The tag keeps the file name unique, so repeated or parallel runs never match another
        // test's file caption.
        val (e, s, fs) = openOwnExp(Triple("数据$tag.csv", "text/csv", "a,b\n1,2\n".toByteArray()))
        val f = fs[0]
        // Deletions go from innermost to outermost (file, sub-experiment, experiment); each menu's
        // first 删除 opens a confirmation that needs a second 删除.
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
        // Once the whole experiment is deleted the app returns to the list, recognised by a seeded
        // experiment's title.
        waitForText("小鼠旷场行为学")
        assertTrue(lr.exps.none { it.id == e.id })
    }

    @Test fun galleryAndPdfPreview() {
        val (_, _, fs) = openOwnExp(Triple("方案$tag.pdf", "application/pdf", LabRecData.samplePdf("p$tag")), Triple("图$tag.png", "image/png", LabRecData.PNG_1PX))
        // `fs` keeps the order the attachments were passed in, so the PDF comes first and the
        // image second.
        val (pdf, img) = fs
        click(img.caption)
        // The viewer counts across all attachments of the sub-experiment, so the image shows 2/2
        // and the PDF 1/2.
        waitForText("2/2")
        app.onAllNodesWithContentDescription("关闭").onFirst().performClick()
        click(pdf.caption)
        waitForText("1/2")
        click("全文预览")
        waitForText(pdf.name)
        // The cache name joins file id and byte count; for example, id 7 with 1234 bytes becomes
        // `labrec/7_1234.pdf`.
        val cached = File(ApplicationProvider.getApplicationContext<Context>().cacheDir, "labrec/${pdf.id}_${pdf.bytes.size}.pdf")
        // The poll needs a byte-for-byte match, so the check fails until the cached copy equals
        // the uploaded bytes.
        app.waitUntil(10_000) { app.onAllNodesWithText(pdf.name).fetchSemanticsNodes().isNotEmpty() && cached.exists() && cached.readBytes().contentEquals(pdf.bytes) }
    }
}
