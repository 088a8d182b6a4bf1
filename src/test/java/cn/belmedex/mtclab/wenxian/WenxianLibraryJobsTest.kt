package cn.belmedex.mtclab.wenxian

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

    private fun top(text: String) = app.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    @Test fun browseStarMoveDeleteAndCreateFolder() {
        val a = paper(listOf("Alpha study $tag", "A. Smith, B. Lee", "Cell 2018"))
        val b = paper(listOf("Beta study $tag", "C. Wu, D. Ma", "Nature 2024")) { opened = "2026-12-15T09:00:00+08:00" }
        open("wenxian")
        waitForText(a.title!!)
        // search, then sort by title and by year
        desc("搜索").performClick()
        app.onNode(hasSetTextAction()).performTextInput(tag)
        gone("CRISPR screening")
        desc("更多").performClick(); click("标题", substring = true)
        app.waitUntil { top(a.title!!) < top(b.title!!) }
        desc("更多").performClick(); click("发表年份", substring = true)
        app.waitUntil { top(b.title!!) < top(a.title!!) }
        // filter: unread leaves the one never opened
        click("未读"); gone(b.title!!); waitForText(a.title!!)
        click("未读"); waitForText(b.title!!)
        // star the first card (b, the newer), then the starred scope
        desc("加星标").performClick()
        serverHas { b.starred }
        click("星标", substring = true); gone(a.title!!); waitForText(b.title!!)
        click("全部", substring = true); waitForText(a.title!!)
        // move into the seeded folder 综述
        app.onNodeWithText(a.title!!).performTouchInput { longClick() }
        click("移动到文件夹"); click("综述")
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
        app.onAllNodes(hasSetTextAction())[1].performTextInput("方法$tag")
        click("确定")
        serverHas { wx.folders.count { it.name == "方法$tag" && it.owner == 1 } == 1 }
        // the chip row scrolls to the new folder's chip
        app.waitUntil { runCatching { app.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText("📁 方法$tag")) }.isSuccess }
        waitForText("📁 方法$tag")
    }
}
