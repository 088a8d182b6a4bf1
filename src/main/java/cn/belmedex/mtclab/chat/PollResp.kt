/*
 * Holds one poll reply: status, version and cursor counters, new messages, hidden ids,
 * conversations, users, receipts, typing and presence; each field has a default when absent.
 */
package cn.belmedex.mtclab.chat

/**
 * mine and invisible are nullable, so an absent value differs from empty or false.
 */
data class PollResp(
    val ok: Boolean = false,
    val error: String? = null,
    val v: Long = 0,
    val cursor: Int = 0,
    val ut: Long = 0,
    val messages: List<ChatMsg> = emptyList(),
    val hidden: List<Int> = emptyList(),
    val cleared: Map<String, Int> = emptyMap(),
    val convs: List<ChatConv> = emptyList(),
    val users: List<ChatUser> = emptyList(),
    val receipts: Map<String, Map<String, Int>> = emptyMap(),
    val typing: Map<String, List<Int>> = emptyMap(),
    val online: List<Int> = emptyList(),
    val mine: List<Int>? = null,
    val invisible: Boolean? = null,
    val now: Long = 0
)
