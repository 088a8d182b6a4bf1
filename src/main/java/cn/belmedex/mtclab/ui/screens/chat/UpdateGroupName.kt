/*
 * Renames this conversation's group through the repository, trimming leading and trailing
 * whitespace from the name first.
 */
package cn.belmedex.mtclab.ui.screens.chat

internal suspend fun updateGroupName(
    repo: cn.belmedex.mtclab.chat.ChatRepository,
    conv: cn.belmedex.mtclab.chat.ChatConv,
    name: String,
): String? = repo.groupUpdate(conv.id, title = name.trim())
