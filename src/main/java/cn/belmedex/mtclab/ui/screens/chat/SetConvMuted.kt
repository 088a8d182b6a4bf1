/*
 * Turns muting on or off for the conversation through the repository.
 */
package cn.belmedex.mtclab.ui.screens.chat

internal suspend fun setConvMuted(
    repo: cn.belmedex.mtclab.chat.ChatRepository,
    conv: cn.belmedex.mtclab.chat.ChatConv,
    on: Boolean,
) {
    repo.setMuted(conv.id, on)
}
