package cn.belmedex.mtclab.ui.screens.chat

import android.content.Context
import android.widget.Toast
import cn.belmedex.mtclab.chat.ChatMsg
import cn.belmedex.mtclab.chat.ChatRepository

internal suspend fun addFavoriteToast(ctx: Context, repo: ChatRepository, m: ChatMsg) {
  // Shows the text returned by addFavorite as a short toast, after the add completes.
  Toast.makeText(ctx, repo.addFavorite(m), Toast.LENGTH_SHORT).show()
}
