package cn.belmedex.mtclab.chat

import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import cn.belmedex.mtclab.chat.ChatMediaProvider.Item
import java.io.File
import java.time.Duration
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** Jobs 13–17: send image/video, file and voice; play and transcribe voice; view image, video and record. Job 23: a forum link in a message. */
@RunWith(RobolectricTestRunner::class)
class ChatMediaJobsTest : ChatMediaAppTest() {

    @Test fun sendImageAndVideoFromTheGallery() {
        val img = ChatMediaProvider.add(ctx, Item("样品.png", "image/png", PNG))
        val clip = ByteArray(4096) { (it % 251).toByte() }
        val vid = ChatMediaProvider.add(ctx, Item("离心.mp4", "video/mp4", clip))
        panel("相册")
        answerPicker(Intent().apply { clipData = ClipData.newRawUri("", img).apply { addItem(ClipData.Item(vid)) } })
        val image = awaitSent { it.kind == "image" }
        assertEquals("image", fileOf(image).mime.substringBefore('/'))
        val video = awaitSent { it.file != null && fileOf(it).name == "离心.mp4" }
        assertEquals("video/mp4", fileOf(video).mime)
        assertArrayEquals(clip, fileOf(video).bytes)
        // Both bubbles in the chat: the picture and the video with its play button
        waitForDesc("播放视频")
        assertEquals(true, app.onAllNodesWithContentDescription("图片").fetchSemanticsNodes().isNotEmpty())
    }

    @Test fun sendFile() {
        val csv = "样品,浓度\nA,0.5\n".toByteArray()
        panel("文件")
        answerPicker(Intent().setData(ChatMediaProvider.add(ctx, Item("浓度表.csv", "text/csv", csv))))
        val m = awaitSent { it.kind == "file" && fileOf(it).name == "浓度表.csv" }
        assertArrayEquals(csv, fileOf(m).bytes)
        waitForText("浓度表.csv")
    }

    @Test fun recordAndSendVoice() {
        app.onNodeWithContentDescription("语音").performClick()
        val before = System.currentTimeMillis()
        app.onNodeWithText("按住 说话").performTouchInput { down(center) }
        waitForText("松开 发送")
        // MediaRecorder under Robolectric records nothing: the test writes what the microphone would
        // have into the recorder's output file (cacheDir/voice_<ms>.m4a), then holds for 2.5 s.
        val voice = ByteArray(6000) { (it * 7 % 256).toByte() }
        val candidates = (before..System.currentTimeMillis()).map { File(ctx.cacheDir, "voice_$it.m4a") }
        candidates.forEach { it.writeBytes(voice) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))
        app.onNodeWithText("松开 发送").performTouchInput { up() }
        val m = awaitSent { it.kind == "voice" }
        assertArrayEquals(voice, fileOf(m).bytes)
        assertEquals(2.5, m.dur!!, 0.2)
        waitForText("2″")
        candidates.forEach { it.delete() }
    }

    @Test fun playAndTranscribeVoice() {
        val id = linaUploads("voice.m4a", "audio/mp4", ByteArray(9000) { (it % 13).toByte() }, kind = "voice", duration = "3.0")
        val url = root + "api/v1/chat/file/$id/"
        // MediaPlayer under Robolectric plays what it is told about: this message's file url
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(3000, 0))
        waitForText("3″")
        app.onNodeWithText("3″").performClick()
        waitForDesc("停止")

        app.onNodeWithText("3″").performTouchInput { longClick() }
        app.onNodeWithText("转文字").performClick()
        var text: String? = null
        app.waitUntil(10_000) {
            text = synchronized(server.db) { chat.transcripts[id] }
            text != null && app.onAllNodesWithText(text!!).fetchSemanticsNodes().isNotEmpty()
        }
        assertTrue(text!!.startsWith("语音 3.0 秒"))
    }

    @Test fun viewImageVideoAndForwardedRecord() {
        // (other tests of this class may have left pictures and videos in this chat, and the list composes
        // only what is on screen: each message is known by what it loads from its own file url)
        val img = linaUploads("显微.png", "image/png", PNG)
        val url = root + "api/v1/chat/file/$img/"
        app.waitUntil(10_000) { app.onAllNodesWithText("聊天信息").fetchSemanticsNodes(); url in loaded }
        val viewer = app.onAllNodes(hasContentDescription("图片") and hasAnyAncestor(isDialog()))
        val before = loaded.size
        app.onAllNodesWithContentDescription("图片")[0].performClick()
        // The viewer: the picture full screen, loaded from the message's file url
        app.waitUntil(10_000) { viewer.fetchSemanticsNodes().isNotEmpty() && url in loaded.drop(before) }
        viewer[0].performClick()
        app.waitUntil(10_000) { viewer.fetchSemanticsNodes().isEmpty() }

        val vid = linaUploads("细胞.mp4", "video/mp4", ByteArray(2048) { (it % 31).toByte() })
        // The bubble's thumbnail: the first frame read from the message's file url
        ShadowMediaMetadataRetriever.addFrame(root + "api/v1/chat/file/$vid/", 0, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888))
        waitForDesc("视频")
        app.onNodeWithContentDescription("视频").performClick()
        waitForDesc("关闭")
        app.onNodeWithContentDescription("关闭").performClick()

        // lina merge-forwards two messages of 课题组 here; the record opens with both
        asLina("chat/forward/", """{"msg_ids":[60,61],"target_convs":[1],"merge":true}""".toRequestBody("application/json".toMediaType()))
        waitForText("聊天记录 · 2 条")
        app.onNodeWithText("聊天记录 · 2 条").performClick()
        waitForText("— 共 2 条 —")
        waitForText("课题组历史消息 60")
    }

    @Test fun forumLinkInAMessageOpensTheForumPost() {
        val link = root + "bbs/p/7/"
        asLina("chat/send/", """{"conv":1,"text":"$link","cid":"lina-bbs-link"}""".toRequestBody("application/json".toMediaType()))
        waitForText(link)
        // On the link's first characters (Robolectric's text layout puts the middle at its end)
        app.onNodeWithText(link, useUnmergedTree = true).performTouchInput { click(Offset(2f, centerY)) }
        // The native post screen (BbsDetailScreen): the post, or its "not found" from the forum server
        app.waitUntil(10_000) {
            listOf("写回复…", "内容不存在或已被删除").any { app.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() }
        }
        assertTrue(app.onAllNodesWithContentDescription("聊天信息").fetchSemanticsNodes().isEmpty())
    }
}
