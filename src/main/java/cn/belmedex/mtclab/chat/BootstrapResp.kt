package cn.belmedex.mtclab.chat

import com.google.gson.annotations.SerializedName

/** 引导数据:用户、会话、游标、回执、撤回时限、文件大小上限与 muted 列表。 */
data class BootstrapResp(
    val ok: Boolean = false,
    val error: String? = null,
    val me: Int = 0,
    val invisible: Boolean = false,
    val users: List<ChatUser> = emptyList(),
    val convs: List<ChatConv> = emptyList(),
    val cursor: Int = 0,
    val ut: Long = 0,
    val v: Long = 0,
    val receipts: Map<String, Map<String, Int>> = emptyMap(),
    @SerializedName("recall_seconds") val recallSeconds: Int = 120,
    @SerializedName("max_file") val maxFile: Long = 104857600,
    val muted: List<Int> = emptyList(),
    val now: Long = 0,
)
