package cn.belmedex.mtclab.ui.screens.chat

private suspend fun updateGroupMembers(
    repo: cn.belmedex.mtclab.chat.ChatRepository,
    conv: cn.belmedex.mtclab.chat.ChatConv,
    ids: List<Int>,
): String? = repo.groupUpdate(conv.id, ids = ids)
