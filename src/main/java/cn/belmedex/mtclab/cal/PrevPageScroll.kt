/*
 * Animates the pager one page back from its current page.
 */
package cn.belmedex.mtclab.cal

import androidx.compose.foundation.pager.PagerState

internal class PrevPageScroll(private val pager: PagerState) {
    suspend fun run() = pager.animateScrollToPage(pager.currentPage - 1)
}
