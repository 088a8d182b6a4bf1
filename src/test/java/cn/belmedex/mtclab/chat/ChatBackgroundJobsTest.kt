package cn.belmedex.mtclab.chat

import android.app.Notification
import android.app.RemoteInput
import android.content.Intent
import android.os.Bundle
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.lifecycle.Lifecycle
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Job 22: the app in the background, ChatService running; lina's messages arrive by the long-poll
 * as notifications, answered and marked read from the notification through ChatActionReceiver.
 * BootReceiver starts the service again after a reboot.
 */
@RunWith(RobolectricTestRunner::class)
class ChatBackgroundJobsTest : ChatBackgroundAppTest() {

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
        val tapped = generateSequence { shadowOf(ctx).nextStartedActivity }.first { it.hasExtra("open_chat_conv") }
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
        await { repo.state.value.convs[1]?.unread == 0 }
    }

    @Test fun bootCompletedRestartsTheChatService() {
        while (shadowOf(ctx).nextStartedService != null) Unit // what sign-in started
        ctx.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(ctx.packageName))
        await { generateSequence { shadowOf(ctx).nextStartedService }.any { it.component?.className == ChatService::class.java.name } }
    }
}
