package cn.belmedex.mtclab.chat

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.RemoteInput
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import cn.belmedex.mtclab.AppTest
import cn.belmedex.mtclab.MainActivity
import java.time.Duration
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Job 22: zhangwei signed in, the app in the background, ChatService running; lina's messages
 * arrive by the long-poll as notifications, answered and marked read from the notification
 * through ChatActionReceiver. BootReceiver starts the service again after a reboot.
 */
@RunWith(RobolectricTestRunner::class)
class ChatBackgroundJobsTest : AppTest() {
    protected val ctx: Application get() = ApplicationProvider.getApplicationContext()
    protected val nm get() = shadowOf(ctx.getSystemService(NotificationManager::class.java))
    protected lateinit var repo: ChatRepository

    @Before fun signInAndStartService() {
        // Granted, so the app's permission request answers at once and starts ChatService
        shadowOf(ctx).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        signIn("zhangwei", "lab-pass-1")
        waitForHome()
        repo = (app.activity as MainActivity).chatRepository
        val started = generateSequence { shadowOf(ctx).nextStartedService }
            .first { it.component?.className == ChatService::class.java.name }
        val service = Robolectric.buildService(ChatService::class.java, started).create().startCommand(0, 1).get()
        assertEquals(4100, shadowOf(service).lastForegroundNotificationId)
        await { repo.state.value.ready }
    }

    /** Moves the app to the background as pressing Home does (the process lifecycle stops). */
    protected fun toBackground() {
        app.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(!repo.appForeground)
    }

    /** lina sends [text] to [conv] through the server's own send call. */
    protected fun linaSays(text: String, conv: Int = 1, mentions: String = "null"): Int {
        val token = synchronized(server.db) { server.db.issueToken(server.db.users.first { it.username == "lina" }) }
        val body = """{"conv":$conv,"text":"$text","cid":"lina${System.nanoTime()}","mentions":$mentions}"""
        OkHttpClient().newCall(Request.Builder().url(root + "api/v1/chat/send/").header("Authorization", "Token $token")
            .post(body.toRequestBody("application/json".toMediaType())).build()).execute().use { assertTrue(it.isSuccessful) }
        return synchronized(server.db) { server.db.chat.messages.last { it.text == text }.id }
    }

    protected fun await(ms: Long = 15_000, what: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!what()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    protected fun notification(conv: Int): Notification? = nm.getNotification(conv)
    protected fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()
    protected fun Notification.action(title: String) = actions.first { it.title == title }

    @Test fun backgroundMessageNotifiesAndIsAnsweredFromTheNotification() {
        toBackground()
        linaSays("今晚的实验结果发我一份")
        await { notification(1)?.text() == "今晚的实验结果发我一份" }
        val n = notification(1)!!
        assertEquals("李娜", n.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString())

        // Direct Reply: Android fills the typed text into the action's intent and broadcasts it
        val reply = n.action("回复")
        val fillIn = Intent()
        RemoteInput.addResultsToIntent(reply.remoteInputs, fillIn,
            Bundle().apply { putCharSequence(ChatNotifier.KEY_REPLY_TEXT, "好的，马上发") })
        reply.actionIntent.send(ctx, 0, fillIn)
        await { synchronized(server.db) { server.db.chat.messages.any { it.sender == 1 && it.text == "好的，马上发" } } }
        await { notification(1) == null }

        // Tapping the notification brings MainActivity back with the conversation open
        val open = n.contentIntent
        open.send()
        val tapped = shadowOf(ctx).nextStartedActivity
        assertEquals(1, tapped.getIntExtra("open_chat_conv", 0))
        app.activityRule.scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, tapped) }
        app.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        app.waitUntil(10_000) { app.onAllNodesWithContentDescription("聊天信息").fetchSemanticsNodes().isNotEmpty() }
        waitForText("好的，马上发")
    }

    @Test fun markReadFromTheNotification() {
        toBackground()
        val id = linaSays("周五组会改到下午四点")
        await { notification(1)?.text() == "周五组会改到下午四点" }
        notification(1)!!.action("标为已读").actionIntent.send()
        await { synchronized(server.db) { server.db.chat.reads[1]?.get(1) == id } }
        await { notification(1) == null }
        assertEquals(0, repo.state.value.convs[1]?.unread)
    }

    @Test fun bootCompletedRestartsTheChatService() {
        while (shadowOf(ctx).nextStartedService != null) Unit // what sign-in started
        ctx.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(ctx.packageName))
        await { generateSequence { shadowOf(ctx).nextStartedService }.any { it.component?.className == ChatService::class.java.name } }
    }
}
