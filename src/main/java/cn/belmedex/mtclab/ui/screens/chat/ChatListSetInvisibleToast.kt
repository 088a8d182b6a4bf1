package cn.belmedex.mtclab.ui.screens.chat

import android.content.Context
import android.widget.Toast
import cn.belmedex.mtclab.ui.viewmodel.ChatListViewModel

// Shows the repository's error if there is one, otherwise the new invisibility status.
internal suspend fun ChatListViewModel.chatListSetInvisibleToast(on: Boolean, ctx: Context) {
    // A null result means success; any non-null value is shown instead of the status.
    val err = repo.setInvisible(on)
    val msg = err ?: (if (on) "已隐身：别人看到你离线，消息照常收发" else "已取消隐身")
    // On the main thread: the call may resume on the HTTP client's thread.
    kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) { Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show() }
}
