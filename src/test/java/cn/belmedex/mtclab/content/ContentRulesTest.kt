/*
 * Checks the server rules behind the content screens by calling MainRepository directly, with no
 * UI. The repository is built over AppTest's shared stub server with a client whose interceptor
 * attaches a token issued for user 2. Each assertion compares a repository result with what
 * server.db holds at that moment.
 */
package cn.belmedex.mtclab.content

import cn.belmedex.mtclab.AppTest
import cn.belmedex.mtclab.data.repository.MainRepository
import cn.belmedex.mtclab.di.AppModule
import cn.belmedex.mtclab.util.Resource
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The rules the content jobs rest on, read through MainRepository from stubs/server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ContentRulesTest {
    private val server = AppTest.server
    /**
     * The server root property is set before provideApiService builds the client, so requests go
     * to the shared stub.
     */
    private val repo = run {
        System.setProperty("mtclab.server", AppTest.root)
        // The token is issued under the db lock, because the server thread also uses db.
        val token = synchronized(server.db) { server.db.issueToken(server.db.users.first { it.id == 2 }) }
        MainRepository(AppModule.provideApiService(Interceptor { c ->
            c.proceed(c.request().newBuilder().header("Authorization", "Token $token").build())
        }))
    }

    /** Pages of 20 (a full page means more may follow), search and column filter together. */
    @Test fun articlesPageSearchAndFilter() = runBlocking {
        val first = repo.getArticles(1).data!!
        val second = repo.getArticles(2).data!!
        assertEquals(20, first.size)
        // Page 2 holds the rest, so this assumes more than 20 and at most 40 articles: with 27,
        // the pages would hold 20 and 7.
        assertEquals(server.db.content.articles.size - 20, second.size)
        assertEquals(listOf("组会纪要第 12 期"), repo.getArticles(1, "第 12 期", 3).data!!.map { it.title })
        // The same search in column 1 must return nothing, so the column filter and the search
        // apply together.
        assertEquals(0, repo.getArticles(1, "第 12 期", 1).data!!.size)
    }

    /** Counts come back keyed (`unread_count`, `likes`); a like toggles; a blank question is the server's error. */
    @Test fun countsLikesAndAiErrors() = runBlocking {
        // The expected count is taken from the db as user 2's unread notices, matching the token's
        // user.
        val unread = server.db.notices.count { it.to == 2 && !it.read }
        assertEquals(unread, (repo.getUnreadNoticeCount() as Resource.Success).data)
        val before = server.db.content.articles.first { it.id == 1 }.likedBy.size
        assertEquals(before + 1, repo.likeArticle(1).data)
        // A second like on the same article removes it, bringing the count back to before.
        assertEquals(before, repo.likeArticle(1).data)
        // A blank question is rejected by the server, and its message reaches the caller as the
        // Resource's message.
        assertEquals("消息不能为空", repo.aiChat(" ", emptyList()).message)
        val lit = repo.literatureChat("glycolysis tracing", listOf("earlier question")).data!!
        // The literature answer must report that retrieval was used and cite the isotope-tracing
        // source first.
        assertTrue(lit.ragUsed && lit.sources!!.first().title.startsWith("Isotope tracing"))
    }
}
