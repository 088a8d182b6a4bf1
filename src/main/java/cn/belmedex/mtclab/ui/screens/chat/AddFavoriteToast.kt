package cn.belmedex.mtclab.ui.screens.chat

import android.content.Context
import android.widget.Toast
import cn.belmedex.mtclab.chat.ChatMsg
import cn.belmedex.mtclab.chat.ChatRepository

internal suspend fun addFavoriteToast(ctx: Context, repo: ChatRepository, m: ChatMsg) {
  // Shows the text returned by addFavorite as a short toast, after the add completes.
  val text = repo.addFavorite(m)
  // On the main thread: the call may resume on the HTTP client's thread.
  kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) { Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show() }
}
