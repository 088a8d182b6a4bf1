/*
 * Runs lab jobs as the signed-in staff user on top of LabAppTest. Each test that needs data
 * creates a tagged experiment or task under the db lock, drives the screens, and then asserts on
 * the same server object. That lets the test confirm edits, replies, completions and deletes
 * without another request. The paper and OSS tests pick a file through the shadowed document
 * picker, then download the stored link and compare its bytes with those picked.
 */
package cn.belmedex.mtclab.lab

import android.content.ClipboardManager
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import java.time.OffsetDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.LabComment
import stubs.server.LabExperiment
import stubs.server.LabTask

/** Jobs 48, 49, 51-53 as zhangwei (staff) runs them: experiments, tasks, team, papers, OSS upload. */
@RunWith(RobolectricTestRunner::class)
class LabJobsTest : LabAppTest() {
    @Test fun experimentsFilterReplyAndEdit() {
        val title = "类器官冻存复苏 $tag"
        // The experiment is built and appended under the lock, and the test keeps it to check
        // replies and edits later.
        val exp = synchronized(server.db) {
            LabExperiment(lab.newId(), title, "复苏后 24 h 存活率 80%。", 1, 2, OffsetDateTime.now().toString(),
                comments = mutableListOf(LabComment(lab.newId(), 3, "请补充对照组。", "2026-12-16T09:00:00+08:00", "suggestion")))
                .also { lab.experiments += it }
        }
        open("experiments")
        waitForText(title)
        // The 细胞转染 filter must hide the new experiment and show the seeded transfection one.
        app.onNodeWithText("细胞转染").performClick()
        waitGone(title)
        waitForText("HEK293 转染效率对比")
        // 我的实验 brings the new experiment back, so the list counts it as the signed-in user's own.
        app.onNodeWithText("我的实验").performClick()
        waitForText(title)
        app.onNodeWithText(title).performClick()
        waitForText("请补充对照组。")
        app.onNodeWithText("回复").performClick()
        field("输入回复内容").performTextInput("对照组数据已补上")
        app.onNodeWithText("发送").performClick()
        waitForText("对照组数据已补上")
        // The reply hangs under the first comment as its only reply.
        assertEquals("对照组数据已补上", exp.comments[0].replies.single().content)
        app.onNodeWithContentDescription("编辑").performClick()
        field("标题").performTextClearance()
        field("标题").performTextInput("$title（修订）")
        app.onNodeWithText("保存").performClick()
        waitForText("已保存")
        assertEquals("$title（修订）", exp.title)
        app.onNodeWithContentDescription("返回").performClick()
        // Back on the list, the card shows its counts: no attachments and one comment.
        waitForText("附件 0 · 评论 1")
        waitForText("$title（修订）")
    }

    @Test fun tasksFilterEditCompleteAndDelete() {
        val title = "核对引物库存 $tag"
        // The task is created with a due date of 2026-12-25, which the detail page must show
        // before the edit.
        val task = synchronized(server.db) {
            LabTask(lab.newId(), 1, title, "按表格逐一核对。", endTime = "2026-12-25", created = OffsetDateTime.now().toString())
                .also { lab.tasks += it }
        }
        open("tasks")
        waitForText(title)
        // 已完成 appears on more than one node, and the first one is clicked to switch the list.
        app.onAllNodesWithText("已完成")[0].performClick()
        waitGone(title)
        waitForText("提交组会汇报 PPT")
        // 仅看待办 must hide the seeded PPT task and show the new one.
        app.onNodeWithText("仅看待办").performClick()
        waitGone("提交组会汇报 PPT")
        waitForText(title)
        app.onNodeWithText(title).performClick()
        waitForText("截止日期：2026-12-25")
        app.onNodeWithContentDescription("编辑").performClick()
        field("截止日期").performTextClearance()
        field("截止日期").performTextInput("2026-12-31")
        app.onNodeWithText("保存").performClick()
        waitForText("截止日期：2026-12-31")
        assertEquals("2026-12-31", task.endTime)
        field("任务结果").performTextInput("引物已全部核对")
        app.onNodeWithText("完成任务").performClick()
        waitForText("任务已完成")
        // After completing, the server task holds state 1 and the typed result.
        assertEquals(1, task.state)
        assertEquals("引物已全部核对", task.result)
        app.onNodeWithContentDescription("删除").performClick()
        waitForText("确定要删除此任务吗？此操作无法撤销。")
        // The content-description 删除 is the toolbar icon. This text 删除 confirms the dialog.
        app.onNodeWithText("删除").performClick()
        waitForText("仅看待办")
        waitGone(title)
        // Deletion returns to the task list and removes the task from the server.
        assertTrue(lab.tasks.none { it.id == task.id })
    }

    @Test fun teamMembersPapersAndAMember() {
        open("team")
        waitForText("陈晓")
        waitForText("Organoid models of intestinal regeneration")
        app.onNodeWithText("TOP").assertExists()
        app.onNodeWithText("陈晓").performClick()
        waitForText("成员详情")
        // The expected bio is read from the db, so the check follows whatever the stub stores for
        // 陈晓.
        waitForText(lab.students.first { it.name == "陈晓" }.bio)
    }

    /**
     * Covers the paper list: text search, clearing it, the 李娜 chip with 清除筛选, and the Nature chip.
     */
    @Test fun papersSearchAndFilter() {
        open("paper-list")
        waitForText("CRISPR screening in organoids")
        field("搜索标题 / DOI / 描述").performTextInput("atlas")
        app.onNodeWithText("搜索").performClick()
        waitGone("CRISPR screening in organoids")
        waitForText("Single-cell atlas of the human gut")
        // Clearing the search restores the full list.
        app.onNode(hasContentDescription("清除")).performClick()
        waitForText("CRISPR screening in organoids")
        app.onNodeWithText("李娜").performClick()
        waitForText("清除筛选")
        waitGone("Single-cell atlas of the human gut")
        app.onNodeWithText("清除筛选").performClick()
        waitForText("Single-cell atlas of the human gut")
        app.onNodeWithText("Nature").performClick()
        waitGone("CRISPR screening in organoids")
    }

    /**
     * Adding a paper: DOI smart fetch fills the fields, a PDF is attached, then the paper is
     * edited and deleted.
     */
    @Test fun paperAddWithSmartFetchAndPdfThenEditAndDelete() {
        open("paper-list")
        waitForText("CRISPR screening in organoids")
        app.onNodeWithContentDescription("添加论文").performClick()
        waitForText("智能识别")
        field("DOI").performTextInput("10.1126/science.abc1234")
        app.onNodeWithText("智能识别").performClick()
        waitForText("Spatial transcriptomics of developing organoids")
        val pdf = "%PDF-1.4 $tag".toByteArray()
        pick("content://lab.test/docs/spatial-$tag.pdf", pdf)
        // After the pick, the form names the attachment paper.pdf rather than the picked file's
        // own name.
        waitForText("paper.pdf")
        app.onNodeWithText("保存").performScrollTo().performClick()
        waitForText("论文库")
        // The new paper is located by its DOI, and exactly one must exist.
        val paper = lab.papers.single { it.doi == "10.1126/science.abc1234" }
        assertEquals("Science", paper.journal)
        // The stored link must serve exactly the bytes that were picked.
        assertTrue(fetch(paper.link).contentEquals(pdf))
        waitForText("Spatial transcriptomics of developing organoids")
        app.onNodeWithText("Spatial transcriptomics of developing organoids").performClick()
        waitForText("10.1126/science.abc1234")
        app.onNodeWithContentDescription("编辑").performClick()
        waitForText("编辑论文")
        field("期刊").performTextClearance()
        field("期刊").performTextInput("Science Advances")
        app.onNodeWithText("保存").performScrollTo().performClick()
        waitGone("编辑论文")
        waitForText("Science Advances")
        assertEquals("Science Advances", paper.journal)
        app.onNodeWithContentDescription("删除").performClick()
        // The second 删除 confirms the deletion.
        app.onNodeWithText("删除").performClick()
        waitForText("论文库")
        assertTrue(lab.papers.none { it.id == paper.id })
    }

    @Test fun ossUploadToAFolderAndCopyLinks() {
        // The OSS entry sits behind the 更多 menu, matched as a substring.
        app.onNodeWithText("更多", substring = true).performClick()
        app.onNodeWithText("OSS").performClick()
        waitForText("OSS 文件上传")
        app.onNodeWithText("自定义路径").performClick()
        field("输入自定义路径").performTextInput("ossjobs/week51")
        val bytes = "gel image $tag".toByteArray()
        pick("content://lab.test/docs/gel-$tag.txt", bytes)
        waitForText("gel-$tag.txt")
        // Uploading records the file in the server's upload list, and the newest record is checked
        // next.
        app.onNodeWithText("上传").performClick()
        waitForText("上传记录")
        val up = lab.uploads.last()
        assertEquals("ossjobs/week51", up.folder)
        app.onNodeWithText("复制全部").performClick()
        waitForText("链接已复制")
        val clip = app.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        // The copied text must contain the upload's download path with its id, and fetching it
        // must return the uploaded bytes.
        assertTrue(clip.contains("upload/oss/file/${up.id}/"))
        assertTrue(fetch(clip).contentEquals(bytes))
    }
}
