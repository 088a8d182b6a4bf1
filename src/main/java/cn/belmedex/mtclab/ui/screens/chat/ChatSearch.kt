package cn.belmedex.mtclab.ui.screens.chat

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import cn.belmedex.mtclab.chat.ChatMsg

// Builds highlighted search results and trims message text into
// short snippets around a search match.
fun highlight(text: String, q: String, color: Color): AnnotatedString = buildAnnotatedString {
    append(text)
    // An empty query must stop here, since indexOf finds it at idx and the loop would never
    // advance.
    if (q.isBlank()) return@buildAnnotatedString
    var idx = text.indexOf(q, ignoreCase = true)
    while (idx >= 0) { addStyle(SpanStyle(color = color), idx, idx + q.length); idx = text.indexOf(q, idx + q.length, ignoreCase = true) }
}

private fun snippet(m: ChatMsg, q: String): String {
    val base = ((if (m.kind == "text") m.text else m.preview()) ?: "").replace('\n', ' ')
    var s = base
    val i = if (q.isBlank()) -1 else base.indexOf(q, ignoreCase = true)
    // A match past index 18 keeps 12 characters before it, e.g. i = 30 starts at 18.
    if (i > 18) s = "…" + base.substring(i - 12)
    return s
}
