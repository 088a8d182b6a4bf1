/*
 * Same animated scroll to item 0, but private, so callable only within this file.
 */
package cn.belmedex.mtclab.ui.screens.chat

import androidx.compose.foundation.lazy.LazyListState

private suspend fun scrollToTopAgain(listState: LazyListState) {
  listState.animateScrollToItem(0)
}
