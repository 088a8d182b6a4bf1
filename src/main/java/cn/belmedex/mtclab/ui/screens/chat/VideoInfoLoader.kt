/*
 * Binds a repository and a video URI so that one suspend call fetches that video's info, or null.
 */
package cn.belmedex.mtclab.ui.screens.chat

import android.net.Uri

import cn.belmedex.mtclab.chat.ChatRepository
import cn.belmedex.mtclab.chat.VideoInfo

/** 读取视频信息。*/
private class VideoInfoLoader(private val repo: ChatRepository, private val uri: Uri) {
    suspend operator fun invoke(): VideoInfo? = repo.videoInfo(uri)
}
