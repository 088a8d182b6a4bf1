package cn.belmedex.mtclab.lab

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import java.time.LocalDate
import java.time.OffsetDateTime
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.LabTask

/** The rules the lab jobs rest on: PaperViewModel's and TaskViewModel's checks, OSS folders. */
@RunWith(RobolectricTestRunner::class)
class LabRulesTest : LabAppTest() {
    /** Smart fetch needs a title or DOI; save needs a title; an unreadable PDF is said so; blanks get defaults. */
    @Test fun paperChecksAndDefaults() {
        open("paper-list")
        waitForText("论文库")
        app.onNodeWithContentDescription("添加论文").performClick()
        waitForText("智能识别")
        app.onNodeWithText("智能识别").performClick()
        waitForText("请先输入标题或 DOI 再智能识别")
        app.onNodeWithText("保存").performScrollTo().performClick()
        waitForText("请填写标题")
        val title = "Unindexed lab note $tag"
        field("标题").performTextInput(title)
        app.onNodeWithText("智能识别").performClick()
        waitForText("未找到相关论文信息，请手动填写")
        pick("content://lab.test/docs/gone-$tag.pdf", null)
        waitForText("无法读取所选文件")
        app.onNodeWithText("保存").performScrollTo().performClick()
        waitGone("添加论文")
        val p = lab.papers.single { it.title == title }
        assertEquals("（暂无描述）", p.body)
        assertEquals(LocalDate.now().toString(), p.pubData)
    }

    /** Blank deadline and result are left out (the old ones stay); a malformed date gets the server's message. */
    @Test fun taskEditOmitsBlanksAndShowsTheServersError() {
        val title = "清洗离心机转子 $tag"
        val task = synchronized(server.db) {
            LabTask(lab.newId(), 1, title, "", endTime = "2026-12-28", result = "待清洗", created = OffsetDateTime.now().toString())
                .also { lab.tasks += it }
        }
        open("tasks")
        waitForText(title)
        app.onNodeWithText(title).performClick()
        waitForText("截止日期：2026-12-28")
        app.onNodeWithContentDescription("编辑").performClick()
        field("截止日期").performTextClearance()
        field("截止日期").performTextInput("12/30")
        app.onNodeWithText("保存").performClick()
        waitForText("截止日期格式应为 YYYY-MM-DD")
        field("截止日期").performTextClearance()
        field("任务结果").performTextClearance()
        field("任务描述").performTextInput("用 75% 乙醇擦拭")
        app.onNodeWithText("保存").performClick()
        waitGone("任务标题")
        waitForText("截止日期：2026-12-28")
        assertEquals("2026-12-28", task.endTime)
        assertEquals("待清洗", task.result)
        assertEquals("用 75% 乙醇擦拭", task.body)
    }

    /** Nothing picked: 上传 stays off; a preset folder is sent as named, a blank custom path as "uploads"; a bad path fails per file. */
    @Test fun ossFolders() {
        app.onNodeWithText("更多", substring = true).performClick()
        app.onNodeWithText("OSS").performClick()
        waitForText("OSS 文件上传")
        app.onNodeWithText("上传").assertIsNotEnabled()
        fun upload(name: String) {
            pick("content://lab.test/docs/$name", name.toByteArray())
            waitForText(name)
            app.onNodeWithText("上传").performClick()
            app.waitUntil(10_000) { lab.uploads.any { it.filename == name } || hasText("$name:") }
        }
        app.onNodeWithText("文献分享").performClick()
        upload("share-$tag.txt")
        app.onNodeWithText("自定义路径").performClick()
        upload("blank-$tag.txt")
        field("输入自定义路径").performTextInput("../etc")
        upload("bad-$tag.txt")
        waitForText("bad-$tag.txt: 文件夹路径不合法")
        assertEquals(listOf("文献分享", "uploads"), lab.uploads.filter { it.filename.endsWith("-$tag.txt") }.map { it.folder })
    }

    private fun hasText(text: String) =
        app.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
}
