/*
 * Renders one lazy-list row by casting the item at the index to ChatMessage and drawing it as
 * ChatBubble with a source-click handler.
 */
package cn.belmedex.mtclab.ui.screens.ai

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cn.belmedex.mtclab.ui.viewmodel.ChatMessage

internal class AiChatItem(
    private val items: List<Any?>,
    private val onNavigateToArticle: (Int) -> Unit
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val message = items[index] as ChatMessage
        // Remembered per callback, so recompositions reuse one handler.
        val onSourceClick = remember(onNavigateToArticle) {
            ArticleSourceHandler(onNavigateToArticle)
        }
        ChatBubble(message, onSourceClick)
    }
}
