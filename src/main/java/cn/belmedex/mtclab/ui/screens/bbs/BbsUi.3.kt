package cn.belmedex.mtclab.ui.screens.bbs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.belmedex.mtclab.bbs.BBlock
import cn.belmedex.mtclab.bbs.BSpan
import cn.belmedex.mtclab.bbs.BbsRepository

private val LocalBbsNav = staticCompositionLocalOf<BbsNav> { BbsNav() }

private val LocalBbsRepo = staticCompositionLocalOf<BbsRepository?> { null }

fun spansToAnnotated(spans: List<BSpan>?, c: BbsColors, linkColor: Color): AnnotatedString =
    buildAnnotatedString {
        // Null spans give an empty string.
        for (sp in spans ?: emptyList()) {
            val hasLink = sp.a != null || sp.m != null

            val isColor1 = sp.c == 1
            // A link colour overrides the inline code colour, since links are tested first.
            val tColor: Color = when {
                hasLink -> linkColor
                isColor1 -> if (c.dark) Color(0xFFFF9E9E) else Color(0xFFC7254E)
                else -> Color.Unspecified
            }
            val fontFamily =
                if (sp.c == 1) FontFamily.Monospace
                else null
            val spanStyle = SpanStyle(
                color = tColor,
                fontSize = if (sp.c == 1) 14.sp else TextUnit.Unspecified,
                fontWeight = if (sp.b == 1) FontWeight.SemiBold else null,
                fontStyle = if (sp.i == 1) FontStyle.Italic else null,
                fontFamily = fontFamily,
                background = if (sp.c == 1) c.chip
                             else if (sp.k == 1) Color(0x66FFE066)
                             else if (sp.m != null) linkColor.copy(alpha = 0.10f) else Color.Unspecified,
                textDecoration = when {
                    // Underline and strike together must be combined, so this case is tested
                    // before either one alone.
                    sp.u == 1 && sp.s == 1 -> TextDecoration.combine(
                        listOf(TextDecoration.Underline, TextDecoration.LineThrough)
                    )
                    sp.u == 1 -> TextDecoration.Underline
                    sp.s == 1 -> TextDecoration.LineThrough
                    else -> null
                }
            )
            // Captured before appending so the url and user annotations cover the whole span,
            // including the thin spaces around inline code.
            val start = length
            withStyle(spanStyle) {
                if (sp.c != 1) {
                    append(sp.x)
                } else {
                    // Thin spaces pad inline code
                    append("\u2009")
                    append(sp.x)
                    append("\u2009")
                }
            }
            if (sp.a != null) addStringAnnotation("url", sp.a!!, start, length)

            // The user id is stored as text and parsed back with toInt when tapped.
            if (sp.m != null) addStringAnnotation("user", sp.m.toString(), start, length)
        }
    }

@Composable
fun RichSpans(
    spans: List<BSpan>?,
    style: TextStyle,
    modifier: Modifier = Modifier
) {
    val c = bbsColors()
    val ctx = LocalContext.current
    val nav = LocalBbsNav.current
    val repo = LocalBbsRepo.current
    // Rebuilt only when the spans or the dark flag change; the accent colour is used for links.
    val anno = remember(spans, c.dark) { spansToAnnotated(spans, c, c.accent) }
    // Text without any annotation is drawn as plain Text, so it gets no click handling.
    val hasLink = remember(anno) { anno.getStringAnnotations(0, anno.length).isNotEmpty() }
    if (!hasLink) {
        Text(anno, modifier = modifier, style = style)
    } else {
        ClickableText(
            text = anno,
            style = style,
            modifier = modifier,
            onClick = { pos ->
                anno.getStringAnnotations("user", pos, pos).firstOrNull()?.let {
                    nav.user(it.item.toInt())
                    return@ClickableText
                }
                anno.getStringAnnotations("url", pos, pos).firstOrNull()?.let {
                    routeLink(ctx, nav, repo, it.item)
                }
            }
        )
    }
}

@Composable
fun BbsBlocks(blocks: List<BBlock>?, modifier: Modifier = Modifier, dense: Boolean = false) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(if (dense) 8.dp else 12.dp)) {
        // Null blocks give an empty column.
        for (b in blocks ?: emptyList()) BbsBlock(b, dense)
    }
}

@Composable private fun bodyStyle(dense: Boolean): TextStyle = TextStyle(
    color = bbsColors().text,
    fontSize = if (dense) 15.sp else 16.sp,
    lineHeight = if (dense) 23.sp else 26.sp
)
