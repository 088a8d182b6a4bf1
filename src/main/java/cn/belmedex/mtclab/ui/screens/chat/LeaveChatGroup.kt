/*
 * Asks the repository to leave this conversation's group and returns its result.
 */
package cn.belmedex.mtclab.ui.screens.chat

internal suspend fun leaveChatGroup(
    repo: cn.belmedex.mtclab.chat.ChatRepository,
    conv: cn.belmedex.mtclab.chat.ChatConv,
): String? = repo.leaveGroup(conv.id)
