/*
 * Finds tappable parts of a chat message (emails, links, @mentions of given names and phone
 * numbers), styles them, and shows them in a Text that reports taps. findSpans runs its regexes in
 * a fixed order and returns spans that do not overlap, sorted by start. richString colours those
 * offsets, and RichMessageText maps a tap back to an offset and looks it up among the spans. The
 * spans given to both must come from the same text.
 */
package cn.belmedex.mtclab.ui.screens.chat

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit

/**
 * Characters that end a link: whitespace, angle brackets, quotes and full-width punctuation. They
 * are spliced into the negated character classes of URL_RE.
 */
private const val STOP = """\s<>"'，。；！？、（）【】「」『』《》“”‘’"""

private val EMAIL_RE = Regex("""[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(?:\.[A-Za-z0-9-]+)+""")
private val URL_RE = Regex("""(?i)(?:https?://|www\.)[^$STOP]+|(?<![\w@.-])(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\.)+(?:cn|com|net|org|edu|gov|io|ai|top|xyz|me|info|tech|app|dev)(?::\d{2,5})?(?:/[^$STOP]*)?(?![\w.-])""")
/**
 * Matches 11-digit mobile numbers starting 13–19, with an optional 86 or +86 prefix and 3-4-4
 * grouping by dashes or spaces, or landline numbers made of a 0-led area code, a dash and 7–8
 * digits.
 */
private val PHONE_RE = Regex("""(?<![\d+])(?:\+?86[- ]?)?1[3-9]\d(?:[- ]?\d{4}){2}(?!\d)|(?<![\d-])0\d{2,3}-\d{7,8}(?!\d)""")

/** 在 [text] 中识别可点击对象（邮箱、链接、@提及、电话），互不重叠，按起点排序。 */
fun findSpans(
    text: String,
    atNames: List<String> = emptyList(),
    meNames: Set<String> = emptySet(),
): List<TextSpan> {
    if (text.isEmpty()) return emptyList()
    val r = mutableListOf<TextSpan>()
    // Half-open overlap test: a candidate is kept only if it shares no character with an accepted
    // span, so earlier passes win.
    fun free(s: Int, e: Int): Boolean = r.isEmpty() || r.none { s < it.end && e > it.start }
    for (m in EMAIL_RE.findAll(text)) {
        val s = m.value
        if (free(m.range.first, m.range.last + 1))
            r += TextSpan(m.range.first, m.range.last + 1, "email", s)
    }
    for (m in URL_RE.findAll(text)) {
        var s = m.value
        while (s.isNotEmpty() && s.last() in ".,;:!?)]}") s = s.dropLast(1)
        if (s.isNotEmpty() && free(m.range.first, m.range.first + s.length)) {
            val url = if (s.startsWith("http://", true) || s.startsWith("https://", true)) s
            else "https://$s"
            r += TextSpan(m.range.first, m.range.first + s.length, "url", url)
        }
    }
    // Longest names come first, so the alternation takes "Alice" rather than "Al" in "@Alice".
    val names = atNames.filter { it.isNotBlank() }.distinct().sortedByDescending { it.length }
    if (names.isNotEmpty()) {
        val alt = names.joinToString("|") { Regex.escape(it) }
        // Both ASCII and full-width at signs start a mention, and the span covers the sign plus
        // the name.
        for (m in Regex("[@＠]($alt)").findAll(text)) {
            val nm = m.groupValues[1]
            if (free(m.range.first, m.range.last + 1))
                r += TextSpan(m.range.first, m.range.last + 1, "at", nm, nm in meNames)
        }
    }
    for (m in PHONE_RE.findAll(text)) {
        if (free(m.range.first, m.range.last + 1)) {
            // Separators are dropped: "+86 138-1234-5678" becomes "+8613812345678".
            val num = m.value.filter { it.isDigit() || it == '+' }
            r += TextSpan(m.range.first, m.range.last + 1, "phone", num)
        }
    }
    // Passes append by type, not by position, so the result is sorted here.
    return r.sortedBy { it.start }
}

/** 把 [spans] 套成样式化 AnnotatedString。 @某人 用 [at] 色；艾特我再加粗并加 [atMeBg] 底色。 */
fun richString(
    text: String,
    spans: List<TextSpan>,
    link: Color,
    at: Color,
    atMeBg: Color,
) = androidx.compose.ui.text.buildAnnotatedString {
    append(text)
    for (s in spans) {
        when (s.type) {
            "at" -> {
                // Mentions flagged as me also get medium weight and a background.
                if (s.me) addStyle(
                    SpanStyle(color = at, fontWeight = FontWeight.Medium, background = atMeBg),
                    s.start, s.end,
                ) else addStyle(SpanStyle(color = at), s.start, s.end)
            }
            else -> addStyle(SpanStyle(color = link), s.start, s.end)
        }
    }
}

/** 点击非 @ 区段 → onSpan；长按 → onLongPress；按下/松开 → onPressed(true/false)。 */
@Composable
fun RichMessageText(
    text: AnnotatedString,
    spans: List<TextSpan>,
    color: Color,
    fontSize: TextUnit,
    lineHeight: TextUnit,
    onSpan: (TextSpan) -> Unit,
    onLongPress: () -> Unit,
    onPressed: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Holds the last layout from onTextLayout; taps before the first layout are ignored.
    var layout by remember { mutableStateOf<TextLayoutResult?>(null) }
    val spanCb by rememberUpdatedState(onSpan)
    val longCb by rememberUpdatedState(onLongPress)
    val pressCb by rememberUpdatedState(onPressed)
    val curSpans by rememberUpdatedState(spans)
    Text(
        text = text,
        modifier = modifier.pointerInput(Unit) {
            detectTapGestures(
                onLongPress = { longCb() },
                onPress = {
                    pressCb(true)
                    tryAwaitRelease()
                    pressCb(false)
                },
                onTap = tap@{ pos ->
                    val l = layout ?: return@tap
                    val line = l.getLineForVerticalPosition(pos.y)
                    // 点在行的左右空白处不算命中
                    if (pos.x < l.getLineLeft(line) || pos.x > l.getLineRight(line)) return@tap
                    val off = l.getOffsetForPosition(pos)
                    // Offsets are half-open like the spans. "at" spans are skipped, so tapping a
                    // mention does nothing.
                    curSpans.firstOrNull { it.type != "at" && off >= it.start && off < it.end }
                        ?.let { spanCb(it) }
                },
            )
        },
        color = color,
        fontSize = fontSize,
        lineHeight = lineHeight,
        onTextLayout = { layout = it },
    )
}
