/*
 * Adds an annotation. For highlight, underline and strike, it first asks the repo for the text and
 * line rects inside the box. It then saves the annotation, appends it to state and passes it to
 * the callback.
 */
package cn.belmedex.mtclab.wenxian

import kotlinx.coroutines.flow.update

/** 新增标注：框选类先取正文，再落标注。 */
internal suspend fun WxReaderViewModel.addAnnotation(
    rect: FloatArray, kind: String, page: Int, color: String,
    comment: String, then: (WxAnn) -> Unit,
) {
    var rects: List<List<Float>> = listOf(rect.toList()); var text = ""
    if (kind in setOf("highlight", "underline", "strike")) {
        // If this lookup fails, the single box rect and empty text are kept.
        when (val tb = repo.textbox(pid, page, rect)) {
            is WxResult.Ok -> { text = tb.data.first; rects = tb.data.second }
            is WxResult.Err -> {}
        }
        // Underline or strike with no text stops with a toast; highlight goes on with the box
        // rect.
        if (text.isEmpty() && kind != "highlight") { toast.value = "框里没有识别到文字"; return }
    }
    val body = mutableMapOf<String, Any?>(
        "kind" to kind, "color" to color, "page" to page, "rects" to rects)
    if (text.isNotEmpty()) body["text"] = text
    if (comment.isNotBlank()) body["comment"] = comment
    when (val a = repo.addAnn(pid, body)) {
        is WxResult.Ok -> {
            _s.update { it.copy(anns = it.anns + a.data) }
            then(a.data)
        }
        is WxResult.Err -> toast.value = a.msg
    }
}
