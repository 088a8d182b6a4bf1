/*
 * Draws one lazy-list row: the item at the index is cast to LitMessage, which throws if it is not
 * one, and is passed to LitChatBubble.
 */
package cn.belmedex.mtclab.ui.screens.ai

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import cn.belmedex.mtclab.ui.viewmodel.LitMessage

internal class LitItem(
    private val items: List<Any?>,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        LitChatBubble(items[index] as LitMessage)
    }
}
