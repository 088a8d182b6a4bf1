/*
 * Forwards message ids to conversations through the repository API and passes each returned
 * message to replaceLocal. It returns a user-facing error string, or null on full success.
 */
package cn.belmedex.mtclab.chat

/** 转发消息：返回错误信息，null 表示成功。 */
suspend fun forwardMessages(
    ids: List<Int>,
    convs: List<Int>,
    merge: Boolean,
    repository: ChatRepository,
): String? {
    return try {
        val body = buildMap<String, Any> {
            put("ids", ids)
            put("convs", convs)
            // The merge key is sent only when true, so it is absent otherwise.
            if (merge) put("merge", true)
        }
        val resp = repository.api.forward(body).body()
        if (resp?.ok == true) {
            resp.messages.forEach { repository.replaceLocal(it.conv, Int.MIN_VALUE, it) }
            // Even when ok is true, a positive failed count still yields an error message.
            if (resp.failed > 0) "有 ${resp.failed} 条转发失败" else null
        } else {
            // A missing body or blank error falls back to a generic message, and any exception
            // becomes a network error.
            resp?.error?.takeIf { it.isNotBlank() } ?: "转发失败"
        }
    } catch (_: Exception) {
        "网络错误，转发失败"
    }
}
