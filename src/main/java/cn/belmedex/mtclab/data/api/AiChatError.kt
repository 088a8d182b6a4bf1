/*
 * Holds the optional error message carried by an AI chat response.
 */
package cn.belmedex.mtclab.data.api

data class AiChatError(
    val message: String? = null
)
