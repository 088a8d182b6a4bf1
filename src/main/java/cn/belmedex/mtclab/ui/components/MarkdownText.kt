/*
 * Turns a Markdown string into a column of Compose texts in two passes. parseMdBlocks walks the
 * lines once and sorts each into a heading, list item, quote, fenced code or a paragraph of plain
 * lines. mdInline then turns each block's text into an AnnotatedString with bold, italic, code and
 * link spans. MarkdownText caches the parsed blocks per string and picks typography and layout by
 * block kind. Code blocks skip the inline pass, so their text shows exactly as written. Only
 * paragraphs and fenced code ever span more than one line.
 */
package cn.belmedex.mtclab.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

/**
 * Renders a small Markdown subset: headings (#…######), bullet and numbered lists, block quotes,
 * fenced code blocks, and inline **bold**, *italic*, `code` and [links](url). Links open through
 * [androidx.compose.ui.platform.LocalUriHandler], so a caller can provide its own handler for
 * custom schemes. Anything else is shown as plain text.
 */
@Composable
fun MarkdownText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    style: TextStyle = LocalTextStyle.current,
) {
    // Parsing reruns only when the text changes; a new colour or style reuses the cached blocks.
    val blocks = remember(text) { parseMdBlocks(text) }
    val linkColor = MaterialTheme.colorScheme.primary
    val codeBg = MaterialTheme.colorScheme.surfaceVariant
    // Color.Unspecified means the caller passed no colour, so the ambient content colour is used.
    val textColor = if (color != Color.Unspecified) color else LocalContentColor.current
    Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        for (block in blocks) {
            // The when is exhaustive over the sealed MdBlock, so a new block kind will not compile
            // until it gets a branch here.
            when (block) {
                is MdBlock.Heading -> Text(
                    text = mdInline(block.text, linkColor, codeBg),
                    color = textColor,
                    style = when (block.level) {
                        // Levels 3 to 6 all share titleSmall.
                        1 -> MaterialTheme.typography.titleLarge
                        2 -> MaterialTheme.typography.titleMedium
                        else -> MaterialTheme.typography.titleSmall
                    },
                    fontWeight = FontWeight.SemiBold,
                )
                is MdBlock.Paragraph -> Text(mdInline(block.text, linkColor, codeBg), color = textColor, style = style)
                is MdBlock.Item -> Row(Modifier.fillMaxWidth().padding(start = (block.depth * 12).dp)) {
                    // The marker column is a fixed 22dp, so item texts line up whether the marker
                    // is a bullet or a number such as 10.; each depth level adds 12dp of start
                    // padding.
                    Text(block.marker, color = textColor, style = style, modifier = Modifier.width(22.dp))
                    Text(mdInline(block.text, linkColor, codeBg), color = textColor, style = style)
                }
                is MdBlock.Quote -> Text(
                    text = mdInline(block.text, linkColor, codeBg),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = style.copy(fontStyle = FontStyle.Italic),
                    modifier = Modifier.padding(start = 8.dp),
                )
                is MdBlock.Code -> Text(
                    text = block.text,
                    color = textColor,
                    style = style.copy(fontFamily = FontFamily.Monospace),
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(codeBg, RoundedCornerShape(6.dp))
                        .padding(8.dp),
                )
            }
        }
    }
}

/**
 * Heading, Item and Quote each come from exactly one line, while Paragraph and Code can gather
 * several.
 */
private sealed class MdBlock {
    class Heading(val level: Int, val text: String) : MdBlock()
    class Paragraph(val text: String) : MdBlock()
    class Item(val marker: String, val text: String, val depth: Int) : MdBlock()
    class Quote(val text: String) : MdBlock()
    class Code(val text: String) : MdBlock()
}

/**
 * mdHeading is matched against the trimmed line, but mdBullet and mdNumbered see the raw line so
 * their first group can capture the leading indent.
 */
private val mdHeading = Regex("^(#{1,6})\\s+(.*)$")
private val mdBullet = Regex("^(\\s*)[-*+]\\s+(.*)$")
/**
 * Accepts both 1. and 1) as numbered markers.
 */
private val mdNumbered = Regex("^(\\s*)(\\d+)[.)]\\s+(.*)$")

/** Splits the text into blocks; consecutive plain lines join into one paragraph. */
private fun parseMdBlocks(text: String): List<MdBlock> {
    val out = mutableListOf<MdBlock>()
    val para = StringBuilder()
    // Each block branch calls flush first, so gathered plain lines become their own Paragraph and
    // never swallow the block that follows.
    fun flush() {
        if (para.isNotEmpty()) out += MdBlock.Paragraph(para.toString())
        para.setLength(0)
    }
    // Windows line ends are normalised so no \r reaches the regexes or the shown text.
    val lines = text.replace("\r\n", "\n").split('\n')
    var i = 0
    while (i < lines.size) {
        val line = lines[i]
        val trimmed = line.trim()
        when {
            // A fence is found after trimming, so indented fences count; any text after the
            // backticks on the opening line is dropped.
            trimmed.startsWith("```") -> {
                flush()
                val code = StringBuilder()
                // The inner loop consumes lines up to the closing fence, and the outer i++ then
                // skips that fence; with no closing fence the rest of the text becomes code.
                i++
                while (i < lines.size && !lines[i].trim().startsWith("```")) {
                    if (code.isNotEmpty()) code.append('\n')
                    code.append(lines[i])
                    i++
                }
                out += MdBlock.Code(code.toString())
            }
            // A blank line ends a paragraph, so two runs of plain lines separated by one become
            // two Paragraphs.
            trimmed.isEmpty() -> flush()
            mdHeading.matches(trimmed) -> {
                flush()
                // find cannot return null here, because matches just succeeded on the same string.
                val m = mdHeading.find(trimmed)!!
                out += MdBlock.Heading(m.groupValues[1].length, m.groupValues[2])
            }
            mdBullet.matches(line) -> {
                flush()
                val m = mdBullet.find(line)!!
                // Depth is the indent length halved and rounded down: three leading spaces give
                // depth 1, one space gives 0.
                out += MdBlock.Item("•", m.groupValues[2], m.groupValues[1].length / 2)
            }
            mdNumbered.matches(line) -> {
                flush()
                val m = mdNumbered.find(line)!!
                // The number is kept as written and always shown with a period, so 3) displays as
                // 3.
                out += MdBlock.Item(m.groupValues[2] + ".", m.groupValues[3], m.groupValues[1].length / 2)
            }
            // Only one > is removed, so >> text keeps a > at the start of its quote.
            trimmed.startsWith(">") -> {
                flush()
                out += MdBlock.Quote(trimmed.removePrefix(">").trim())
            }
            else -> {
                // Plain lines keep their own indent and are joined with newlines inside the
                // paragraph.
                if (para.isNotEmpty()) para.append('\n')
                para.append(line)
            }
        }
        i++
    }
    flush()
    return out
}

/**
 * At each position the alternatives are tried left to right, so ** is taken as bold before a
 * single * can start italic. Groups: 1 bold, 2 code, 3 link text, 4 URL, 5 italic. Italic needs a
 * non-space first character, so 2 * 3 stays plain.
 */
private val mdInlineToken = Regex("\\*\\*(.+?)\\*\\*|`([^`]+)`|\\[([^\\]]+)]\\(([^)\\s]+)\\)|\\*([^*\\s][^*]*)\\*")

/** Builds the inline spans: bold, italic, inline code and links. */
private fun mdInline(text: String, linkColor: Color, codeBg: Color): AnnotatedString = buildAnnotatedString {
    // pos marks the end of the last token, so the plain text between tokens is appended unchanged.
    var pos = 0
    for (m in mdInlineToken.findAll(text)) {
        append(text.substring(pos, m.range.first))
        val g = m.groupValues
        when {
            // Testing groups for emptiness works because every group needs at least one character,
            // so only the matched alternative is non-empty; what remains is italic.
            g[1].isNotEmpty() ->
                withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(g[1]) }
            g[2].isNotEmpty() ->
                withStyle(SpanStyle(fontFamily = FontFamily.Monospace, background = codeBg)) { append(g[2]) }
            g[3].isNotEmpty() ->
                withLink(
                    LinkAnnotation.Url(
                        g[4],
                        TextLinkStyles(SpanStyle(color = linkColor, textDecoration = TextDecoration.Underline)),
                    )
                ) { append(g[3]) }
            else ->
                withStyle(SpanStyle(fontStyle = FontStyle.Italic)) { append(g[5]) }
        }
        // range.last is inclusive, hence the +1. Tokens do not nest: bold text containing *x*
        // keeps its asterisks.
        pos = m.range.last + 1
    }
    // Appends the text after the final token, or the whole string when nothing matched.
    append(text.substring(pos))
}
