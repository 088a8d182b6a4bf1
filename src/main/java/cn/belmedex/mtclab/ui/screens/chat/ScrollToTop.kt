/*
 * Suspends while animating the list back to its first item.
 */
package cn.belmedex.mtclab.ui.screens.chat

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToTop(listState: LazyListState) {
  listState.animateScrollToItem(0)
}
