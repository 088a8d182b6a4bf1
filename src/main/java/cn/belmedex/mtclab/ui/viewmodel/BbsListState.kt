package cn.belmedex.mtclab.ui.viewmodel

import cn.belmedex.mtclab.bbs.BMeta
import cn.belmedex.mtclab.bbs.BPost

/**
 * 论坛列表状态：服务端聚合的元数据 + 当前筛选/分页/帖子。kind 为空=综合（全部）；cat/tag 为 slug。
 *
 * Starts at page 0 with hasNext true before anything loads; empty filter strings mean unset, and
 * sort defaults to "active".
 */
data class BbsListState(
    val meta: BMeta? = null,
    val posts: List<BPost> = emptyList(),
    val page: Int = 0,
    val hasNext: Boolean = true,
    val total: Int = 0,
    val loading: Boolean = false,
    val refreshing: Boolean = false,
    val error: String? = null,
    // filter state
    val kind: String = "",
    val cat: String = "",
    val tag: String = "",
    val sort: String = "active",
    val q: String = ""
)
