package cn.belmedex.mtclab.ui.screens.chat

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.widget.Toast

/**
 * 用系统下载管理器把聊天文件 [url] 存到「下载」目录，文件名 [name]；带上登录 token。
 * 下载进度与完成提示由系统通知栏显示。
 */
fun downloadChatFile(ctx: Context, url: String, name: String, token: String?) {
    // 文件名里不能有路径分隔符。
    val safeName = name.replace('/', '_').replace('\\', '_').ifBlank { "file" }
    try {
        val req = DownloadManager.Request(Uri.parse(url))
            .setTitle(safeName)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, safeName)
        if (!token.isNullOrEmpty()) req.addRequestHeader("Authorization", "Token $token")
        val dm = ctx.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        dm.enqueue(req)
        Toast.makeText(ctx, "开始下载：$safeName", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        Toast.makeText(ctx, "下载失败：${e.message ?: "未知错误"}", Toast.LENGTH_SHORT).show()
    }
}
