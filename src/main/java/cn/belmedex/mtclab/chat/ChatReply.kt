package cn.belmedex.mtclab.chat

/**
 * 一条消息引用的原消息：原消息 id、发送者显示名（本地乐观气泡里为 null）、发送者 id、
 * 类型与预览文字。
 */
data class ChatReply(
    val id: Int = 0,
    val name: String? = null,
    val sender: Int? = null,
    val kind: String = "text",
    val text: String? = null,
)
