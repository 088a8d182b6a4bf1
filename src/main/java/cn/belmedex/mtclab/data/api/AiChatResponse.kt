package cn.belmedex.mtclab.data.api

/**
 * AI 聊天 API 响应
 */
data class AiChatResponse(
    val success: Boolean,
    val data: AiChatData?,
    val error: AiChatError? = null
)
