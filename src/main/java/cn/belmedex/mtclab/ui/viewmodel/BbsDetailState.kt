package cn.belmedex.mtclab.ui.viewmodel

import cn.belmedex.mtclab.bbs.BMeta
import cn.belmedex.mtclab.bbs.BPost
import cn.belmedex.mtclab.bbs.BReply

/** 详情页 UI 状态。 */
data class BbsDetailState(
    val post: BPost? = null,
    val replies: List<BReply> = emptyList(),
    val page: Int = 0,
    val hasNext: Boolean = false,
    val order: String = "time",
    val loading: Boolean = true,
    val loadingMore: Boolean = false,
    val error: String? = null,
    val sending: Boolean = false,
    val meta: BMeta? = null,        // 点赞/收藏/草稿状态
    val scrollTo: Int = 0,          // 要定位到的回复 id；0 = 不滚动
    val deleted: Boolean = false,
)
