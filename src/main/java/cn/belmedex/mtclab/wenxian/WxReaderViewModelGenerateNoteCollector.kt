/*
 * Handles note-generation stream events. Queue position goes into genNote, and error text goes
 * into the shared err ref for the caller to read afterwards. Other events are ignored.
 */
package cn.belmedex.mtclab.wenxian

import com.google.gson.JsonObject
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import kotlin.jvm.internal.Ref

/** 全文笔记流式事件消费：排队提示与错误信息。 */
internal class GenerateNoteCollector(
    private val vm: WxReaderViewModel,
    private val err: Ref.ObjectRef<String?>,
) : FlowCollector<JsonObject> {
    override suspend fun emit(ev: JsonObject) {
        when (ev["t"]?.asString) {
            "queue" -> vm._s.update { it.copy(genNote = "排队中，前面还有 ${ev["n"]?.asInt ?: 1} 人") }
            "err" -> err.element = ev["d"]?.asString
        }
    }
}
