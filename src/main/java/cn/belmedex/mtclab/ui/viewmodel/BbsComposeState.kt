package cn.belmedex.mtclab.ui.viewmodel

import cn.belmedex.mtclab.bbs.BBlock
import cn.belmedex.mtclab.bbs.BRelated

/** 投稿/编辑表单 + 流程状态。 */
data class BbsComposeState(
    val loading: Boolean = false,           // 编辑模式拉取原帖
    val editingId: Int = 0,                 // >0 = 编辑
    val status: String = "new",
    val kind: String = "share",
    val title: String = "",
    val summary: String = "",               // 摘要（选填，列表展示）
    val catId: Int = 0,
    val tags: List<String> = emptyList(),
    val aiAnswer: Boolean = true,
    val uploading: String? = null,          // 正上传的文件名
    val saving: Boolean = false,
    val aiBusy: Boolean = false,            // AI 填标题/生成预览 进行中
    val preview: List<BBlock>? = null,      // 非 null = 显示预览页
    val previewLoading: Boolean = false,
    val similar: List<BRelated> = emptyList(),
    val needWeb: String? = null,            // 非 null = 需在 webview 跑 slider
    val done: Int = 0,                      // 发布成功后的帖子 id
    val error: String? = null,
) {
    /** 原帖加载中，分类不给切换。 */
    val locked: Boolean get() = loading
}
