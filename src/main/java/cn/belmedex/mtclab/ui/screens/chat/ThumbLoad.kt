package cn.belmedex.mtclab.ui.screens.chat

import android.content.Context
import android.graphics.Bitmap

import androidx.compose.runtime.ProduceStateScope

import cn.belmedex.mtclab.chat.ChatMsg
import cn.belmedex.mtclab.chat.ChatRepository
import cn.belmedex.mtclab.chat.VideoThumbs

/** Load the thumbnail of a video message unless one is already set. */
internal suspend fun loadThumb(
    scope: ProduceStateScope<Bitmap?>,
    ctx: Context,
    m: ChatMsg,
    repo: ChatRepository,
) {
    // Only fetches when no bitmap is set yet, so an already shown thumbnail is never loaded again.
    if (scope.value == null) {
        scope.value = VideoThumbs.load(ctx, "m" + m.id, null, repo.fileUrl(m), repo.authToken())
    }
}
