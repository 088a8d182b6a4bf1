/*
 * Picks a file from the chat panel and a video from the album panel, each larger than the 100 MB
 * limit. It checks that both are refused with their own toast and that neither shows up among the
 * stub server's chat files.
 */
package cn.belmedex.mtclab.chat

import android.content.Intent
import cn.belmedex.mtclab.chat.ChatMediaProvider.Item
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The size limit (bootstrap's max_file, 100 MB here): a bigger file or video is refused before upload. */
@RunWith(RobolectricTestRunner::class)
class ChatMediaRulesTest : ChatMediaAppTest() {

    @Test fun filesAndVideosOverTheLimitAreNotSent() {
        panel("文件")
        // 200L shl 20 is 200 × 1,048,576 = 209,715,200 bytes, twice the limit, while the item's
        // content is only 64 bytes.
        answerPicker(Intent().setData(ChatMediaProvider.add(ctx, Item("整盘数据.zip", "application/zip", ByteArray(64), 200L shl 20))))
        waitForToast("文件不能超过 100 MB")

        panel("相册")
        answerPicker(Intent().setData(ChatMediaProvider.add(ctx, Item("长录像.mp4", "video/mp4", ByteArray(64), 150L shl 20))))
        waitForToast("视频太大（150 MB），不能超过 100 MB")
        // The check reads under the db lock because the server thread writes to the same lists.
        assertTrue(synchronized(server.db) { chat.files.none { it.name == "整盘数据.zip" || it.name == "长录像.mp4" } })
    }
}
