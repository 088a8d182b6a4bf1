package cn.belmedex.mtclab.data.api

import com.google.gson.annotations.SerializedName

/**
 * AI 聊天响应数据内容
 */
data class AiChatData(
    val response: String,
    val sources: List<AiSource>? = null,
    @SerializedName("rag_used")
    val ragUsed: Boolean = false,
    @SerializedName("rag_chunks_count")
    val ragChunksCount: Int = 0
)
