/*
 * Holds the profile screen's user header, selected tab, loaded rows, paging position, loading flag
 * and error message.
 */
package cn.belmedex.mtclab.ui.viewmodel

import cn.belmedex.mtclab.bbs.BProfileRow
import cn.belmedex.mtclab.bbs.BProfileUser

data class BbsProfileState(
    val user: BProfileUser? = null,
    val tab: String = "posts",
    val rows: List<BProfileRow> = emptyList(),
    val page: Int = 0,
    val hasNext: Boolean = false,
    val loading: Boolean = true,
    val error: String? = null,
)
