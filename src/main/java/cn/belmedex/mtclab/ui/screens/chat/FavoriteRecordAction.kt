package cn.belmedex.mtclab.ui.screens.chat

import android.content.Context
import android.widget.Toast

import cn.belmedex.mtclab.chat.ChatRepository
import cn.belmedex.mtclab.chat.RecordEntry

import kotlinx.coroutines.CoroutineScope

// Adds the record item to favorites and shows the repository's result message.
fun favoriteRecordAction(ctx: Context, repo: ChatRepository, entry: RecordEntry): suspend CoroutineScope.() -> Unit = {
    Toast.makeText(ctx, repo.addRecordItemFavorite(entry.id), Toast.LENGTH_SHORT).show()
}
