package cn.belmedex.mtclab.chat

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import cn.belmedex.mtclab.data.repository.DataStoreRepository
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * How one long-poll result merges into the conversations: a new message from someone else counts
 * as unread only in a conversation the poll did not resend (a resent one keeps the server's
 * unread), and becomes that conversation's last message.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class) // MTCLabApplication is not in the build yet
class ChatRepositoryRulesTest {
    private val server = MockWebServer()
    private var polls = 0

    private val bootstrap = """{"ok":true,"me":1,"cursor":100,"v":1,"ut":1,
        "users":[{"id":1,"name":"我自己"},{"id":2,"name":"张三"},{"id":3,"name":"李四"}],
        "convs":[{"id":5,"kind":"direct","peer":2,"members":[1,2],"at":1000},
                 {"id":6,"kind":"direct","peer":3,"members":[1,3],"at":1000}]}"""

    // Conv 5 is not resent, so the app counts the new message itself; conv 6 is resent with the
    // server's own unread count (4), which the app keeps.
    private val firstPoll = """{"ok":true,"cursor":102,"v":2,"ut":2,
        "messages":[{"id":101,"conv":5,"sender":2,"kind":"text","at":2000,"text":"你好"},
                    {"id":102,"conv":6,"sender":3,"kind":"text","at":2100,"text":"在吗"}],
        "convs":[{"id":6,"kind":"direct","peer":3,"members":[1,3],"at":2100,"unread":4}]}"""

    @Before fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path.orEmpty()
                return when {
                    path.contains("chat/bootstrap/") -> MockResponse().setBody(bootstrap)
                    path.contains("chat/poll/") ->
                        if (polls++ == 0) MockResponse().setBody(firstPoll)
                        // Later polls find nothing new (held briefly, like a long-poll).
                        else MockResponse().setBody("""{"ok":true,"cursor":102,"v":2,"ut":2}""")
                            .setBodyDelay(200, TimeUnit.MILLISECONDS)
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
        server.start()
        System.setProperty("mtclab.server", server.url("/workstation/").toString())
    }

    @After fun tearDown() {
        System.clearProperty("mtclab.server")
        server.shutdown()
    }

    @Test fun pollMergesNewMessagesIntoConversations() {
        val ctx = ApplicationProvider.getApplicationContext<Application>()
        val dataStore = DataStoreRepository(ctx)
        runBlocking { dataStore.saveToken("t0k3n") }
        val repo = ChatRepository(ctx, dataStore)
        repo.start()
        try {
            val deadline = System.currentTimeMillis() + 10_000
            while (repo.state.value.convs[5]?.last?.id != 101 && System.currentTimeMillis() < deadline) {
                Thread.sleep(50)
            }
            val st = repo.state.value
            assertTrue(st.ready)
            assertEquals(1, st.convs.getValue(5).unread)
            assertEquals(101, st.convs.getValue(5).last?.id)
            assertEquals(4, st.convs.getValue(6).unread)
            assertEquals(102, st.convs.getValue(6).last?.id)
            // The newer conversation comes first.
            assertEquals(listOf(6, 5), st.sortedConvs().map { it.id })
            assertEquals("Token t0k3n", server.takeRequest().getHeader("Authorization"))
        } finally {
            repo.stop()
        }
    }
}
