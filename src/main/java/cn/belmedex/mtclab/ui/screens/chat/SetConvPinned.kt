/*
 * Turns pinning on or off for the conversation through the repository.
 */
package cn.belmedex.mtclab.ui.screens.chat

internal suspend fun setConvPinned(
    repo: cn.belmedex.mtclab.chat.ChatRepository,
    conv: cn.belmedex.mtclab.chat.ChatConv,
    on: Boolean,
) {
    repo.setPinned(conv.id, on)
}
