package cn.belmedex.mtclab.chat

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import cn.belmedex.mtclab.AppTest
import cn.belmedex.mtclab.MainActivity
import java.time.Duration
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Background chat tests start signed in as zhangwei, with ChatService started as the app starts it. */
abstract class ChatBackgroundAppTest : AppTest() {
    protected val ctx: Application get() = ApplicationProvider.getApplicationContext()
    protected val nm get() = shadowOf(ctx.getSystemService(NotificationManager::class.java))
    protected lateinit var repo: ChatRepository

    @Before fun signInAndStartService() {
        // Granted, so the app's permission request answers at once and starts ChatService
        shadowOf(ctx).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        beforeSignIn()
        signIn("zhangwei", "lab-pass-1")
        waitForHome()
        repo = (app.activity as MainActivity).chatRepository
        val started = generateSequence { shadowOf(ctx).nextStartedService }
            .first { it.component?.className == ChatService::class.java.name }
        val service = Robolectric.buildService(ChatService::class.java, started).create().startCommand(0, 1).get()
        assertEquals(4100, shadowOf(service).lastForegroundNotificationId)
        await { repo.state.value.ready }
    }

    /**
     * The chat stops with its test: a poll left running would take the next test's messages too and
     * post their notifications (Robolectric keeps one set for the whole JVM) after that test's cancel.
     */
    @After fun stopChat() = repo.stop()

    /** Moves the app to the background as pressing Home does (the process lifecycle stops). */
    protected fun toBackground() {
        app.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(!repo.appForeground)
    }

    /** Server-side setup before sign-in (bootstrap then carries it). */
    protected open fun beforeSignIn() {}

    /** lina sends [text] to [conv] through the server's own send call. */
    protected fun linaSays(text: String, conv: Int = 1, mentions: String = "null"): Int {
        val token = synchronized(server.db) { server.db.issueToken(server.db.users.first { it.username == "lina" }) }
        val body = """{"conv":$conv,"text":"$text","cid":"lina${System.nanoTime()}","mentions":$mentions}"""
        OkHttpClient().newCall(Request.Builder().url(root + "api/v1/chat/send/").header("Authorization", "Token $token")
            .post(body.toRequestBody("application/json".toMediaType())).build()).execute().use { assertTrue(it.isSuccessful) }
        return synchronized(server.db) { server.db.chat.messages.last { it.text == text }.id }
    }

    /** Waits for [what], the main looper's clock moving on with real time. */
    protected fun await(ms: Long = 30_000, what: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!what()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
    }

    protected fun notification(conv: Int): Notification? = nm.getNotification(conv)
    protected fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()
    protected fun Notification.action(title: String) = actions.first { it.title == title }
}
