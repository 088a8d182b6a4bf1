package cn.belmedex.mtclab.ui.screens.chat

private suspend fun updateGroupName(
    repo: cn.belmedex.mtclab.chat.ChatRepository,
    conv: cn.belmedex.mtclab.chat.ChatConv,
    name: androidx.compose.runtime.MutableState<String>,
): String? = repo.groupUpdate(conv.id, name = name.value.trim())
