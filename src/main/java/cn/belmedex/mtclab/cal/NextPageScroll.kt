/*
 * Animates the pager one page forward from its current page.
 */
package cn.belmedex.mtclab.cal

import androidx.compose.foundation.pager.PagerState

internal class NextPageScroll(private val pager: PagerState) {
    suspend fun run() = pager.animateScrollToPage(pager.currentPage + 1)
}
