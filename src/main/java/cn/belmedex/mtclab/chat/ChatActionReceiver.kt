package cn.belmedex.mtclab.chat

import android.content.Context
import android.content.Intent
import androidx.core.app.RemoteInput
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 聊天通知上的动作：Direct Reply → [ChatRepository.replyFromNotification]，
 * 「标为已读」→ [ChatRepository.markReadFromNotification]。
 * 网络调用借 goAsync 在广播返回后完成。
 */
@AndroidEntryPoint
class ChatActionReceiver : Hilt_ChatActionReceiver() {
    @Inject lateinit var repo: ChatRepository

    override fun onReceive(context: Context, intent: Intent) {
        // Hilt injects repo here, so this call must come first.
        super.onReceive(context, intent)
        val conv = intent.getIntExtra(ChatNotifier.EXTRA_CONV, 0)
        if (conv <= 0) return
        val action = intent.action
        val text = RemoteInput.getResultsFromIntent(intent)
            ?.getCharSequence(ChatNotifier.KEY_REPLY_TEXT)?.toString()?.trim()
        if (action == ChatNotifier.ACTION_REPLY && text.isNullOrEmpty()) return
        val pr = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                when (action) {
                    ChatNotifier.ACTION_REPLY -> {
                        repo.replyFromNotification(conv, text!!)
                        // The reply spinner on the notification only stops once it is updated or
                        // removed.
                        repo.notifier.cancel(conv)
                    }
                    ChatNotifier.ACTION_MARK_READ -> repo.markReadFromNotification(conv)
                }
            } finally {
                pr.finish()
            }
        }
    }
}
