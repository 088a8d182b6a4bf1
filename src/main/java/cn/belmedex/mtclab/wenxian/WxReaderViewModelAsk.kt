/*
 * Streams an AI answer. Queue, meta and think events set the status line, while each answer chunk
 * rewrites the last message with the full text so far. Errors and cancellation are recorded so the
 * finally block can warn only when no answer arrived. Busy and status are always cleared.
 */
package cn.belmedex.mtclab.wenxian

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

/** 发起一次 AI 求助：消费流式事件填充回答，收尾修正剩余额度。 */
internal suspend fun WxReaderViewModel.askAi(q: String, deep: Boolean, pend: WxPending) {
    val body = mutableMapOf<String, Any?>("question" to q, "deep" to deep)
    // Page is sent only along with a non-empty quote.
    if (pend.quote.isNotEmpty()) { body["quote"] = pend.quote; body["page"] = pend.page }
    val ans = StringBuilder(); var err: String? = null
    try {
        repo.stream("papers/$pid/ask/", body).collect { ev ->
            when (ev["t"]?.asString) {
                "queue" -> _s.update { it.copy(status = "排队中，前面还有 ${ev["n"]?.asInt ?: 1} 人") }
                "meta" -> {
                    val left = ev["left"]?.asInt
                    _s.update { it.copy(left = left ?: it.left,
                        status = "正在阅读全文（${ev["pages"]?.asInt ?: 0} 页）") }
                }
                "think" -> _s.update { it.copy(status = "正在思考") }
                "ans" -> { ans.append(ev["d"]?.asString.orEmpty()); setLast(ans.toString()) }
                "err" -> err = ev["d"]?.asString
            }
        }
    } catch (e: CancellationException) {
        // Records the stop message only if nothing was answered, and rethrows so the coroutine
        // still ends cancelled.
        if (ans.isEmpty()) err = "已停止"; throw e
    } catch (e: Exception) { err = "网络错误：${e.message ?: ""}"
    } finally {
        if (ans.isEmpty()) setLast("⚠ ${err ?: "AI 没有返回内容，请重试"}")
        // A quota-exhausted error sets the remaining count to 0.
        if (err?.contains("次数已用完") == true) _s.update { it.copy(left = 0) }
        _s.update { it.copy(busy = false, status = "") }
    }
}
