package cn.belmedex.mtclab.bbs

import android.content.Context
import androidx.lifecycle.SavedStateHandle
import androidx.test.core.app.ApplicationProvider
import cn.belmedex.mtclab.data.repository.DataStoreRepository
import cn.belmedex.mtclab.ui.viewmodel.BbsComposeViewModel
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The rules the forum jobs rest on: BbsComposeViewModel's checks, tag limits, error messages by HTTP code. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ForumRulesTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private val web = MockWebServer().apply { start() }
    private val repo = run {
        System.setProperty("mtclab.server", web.url("/workstation/").toString())
        BbsRepository(ctx, DataStoreRepository(ctx))
    }

    @After fun stop() { runCatching { web.shutdown() } }

    private fun compose(kind: String? = null) = BbsComposeViewModel(repo, SavedStateHandle(listOfNotNull(kind?.let { "kind" to it }).toMap()))

    /** Publishing needs a title, a category and a body, checked in that order; a draft only needs a title or a body. */
    @Test fun composeChecks() {
        val vm = compose()
        fun submit(content: String, draft: Boolean): String? { vm.toast.value = null; vm.submit(content, draft); return vm.toast.value }
        assertEquals("请填写标题", submit("正文", false))
        vm.setTitle("PCR")
        assertEquals("请选择分类", submit("正文", false))
        vm.setCat(2)
        assertEquals("正文不能为空", submit(" \n ", false))
        vm.setTitle("  ")
        assertEquals("标题和正文都是空的，没什么可保存的", submit(" ", true))
        assertEquals(listOf("share", "help", "share"), listOf(vm, compose("help"), compose("poll")).map { it.state.value.kind })
    }

    /** Tags: trimmed and without "#", blank dropped, 20 characters at most, case-insensitive duplicates ignored, 5 at most. */
    @Test fun tagLimits() {
        val vm = compose()
        listOf("  #Kotlin ", "kotlin", "   ", "#", "a".repeat(25), "R", "PCR", "qPCR", "WB").forEach(vm::addTag)
        assertEquals(listOf("Kotlin", "a".repeat(20), "R", "PCR", "qPCR"), vm.state.value.tags)
        vm.removeTag("R")
        vm.addTag("WB")
        assertEquals(listOf("Kotlin", "a".repeat(20), "PCR", "qPCR", "WB"), vm.state.value.tags)
    }

    /** Each @mention links its own user, also where one name begins another. */
    @Test fun replyMentions() {
        val html = cn.belmedex.mtclab.ui.screens.bbs.buildReplyHtml("@张伟 @张伟华 请看", mapOf("张伟" to 1, "张伟华" to 4), emptyList(), null)
        assertEquals("<p><a class=\"mention\" data-uid=\"1\" href=\"/bbs/u/1/\">@张伟</a> " +
            "<a class=\"mention\" data-uid=\"4\" href=\"/bbs/u/4/\">@张伟华</a> 请看</p>", html)
    }

    /** The server's `error` wins; without one the HTTP code gives the message; no answer at all is the network's. */
    @Test fun errorMessages() = runBlocking {
        listOf(401, 403, 404, 413, 502).forEach { web.enqueue(MockResponse().setResponseCode(it)) }
        web.enqueue(MockResponse().setResponseCode(400).setBody("""{"ok":false,"error":"请选择举报原因"}"""))
        web.enqueue(MockResponse().setBody("""{"ok":false,"error":"回复不能为空"}"""))
        val msgs = (1..7).map { repo.call { report(mapOf("post" to 1, "reason" to "spam")) }.errorOrNull() }
        assertEquals(listOf("登录已失效，请重新登录", "没有权限", "内容不存在或已被删除", "文件太大", "服务器返回异常（HTTP 502）",
            "请选择举报原因", "回复不能为空"), msgs)
        web.shutdown()
        assertEquals("网络连接失败，请检查网络后重试", repo.call { meta() }.errorOrNull())
    }
}
