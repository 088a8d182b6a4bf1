/*
 * Adds the listed member ids to this conversation's group through the repository's update call.
 */
package cn.belmedex.mtclab.ui.screens.chat

internal suspend fun updateGroupMembers(
    repo: cn.belmedex.mtclab.chat.ChatRepository,
    conv: cn.belmedex.mtclab.chat.ChatConv,
    ids: List<Int>,
): String? = repo.groupUpdate(conv.id, add = ids)
