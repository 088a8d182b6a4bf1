/*
 * Asks the repository to remove the listed member ids from this conversation's group.
 */
package cn.belmedex.mtclab.ui.screens.chat

internal suspend fun removeGroupMembers(
    repo: cn.belmedex.mtclab.chat.ChatRepository,
    conv: cn.belmedex.mtclab.chat.ChatConv,
    ids: List<Int>,
): String? = repo.groupRemove(conv.id, ids)
