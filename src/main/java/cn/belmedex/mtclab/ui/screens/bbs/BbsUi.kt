/*
 * Draws forum content and the small widgets around it with Jetpack Compose. A post's blocks flow
 * through BbsBlocks, then BbsBlock, then RichSpans, which turns inline spans into an
 * AnnotatedString with spansToAnnotated. A tap on a link or mention goes back through routeLink or
 * LocalBbsNav, so in-app pages open a screen and everything else goes to the system through
 * openExternal. LocalBbsNav and LocalBbsRepo are read from the composition; with no repository in
 * scope, every media and link URL is used exactly as given. bbsColors builds its palette again on
 * each call from the Material scheme and the skin tokens.
 */
package cn.belmedex.mtclab.ui.screens.bbs

import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.FormatBold
import androidx.compose.material.icons.outlined.FormatItalic
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.graphics.vector.RenderVectorGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import cn.belmedex.mtclab.bbs.BCategory
import cn.belmedex.mtclab.bbs.BUser
import cn.belmedex.mtclab.bbs.BbsRepository
import cn.belmedex.mtclab.ui.theme.skin.LocalSkinTokens
import coil.compose.AsyncImage
import coil.request.ImageRequest
import java.util.Calendar
import java.util.Date
import java.util.Locale
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import cn.belmedex.mtclab.util.ServerAddress
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.ClickableText
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit
import cn.belmedex.mtclab.bbs.BBlock
import cn.belmedex.mtclab.bbs.BSpan
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.OndemandVideo
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import cn.belmedex.mtclab.ui.screens.chat.VideoPlayerDialog
import coil.compose.SubcomposeAsyncImage
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.material.icons.outlined.Biotech
import androidx.compose.material.icons.outlined.Code
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.FolderZip
import androidx.compose.material.icons.outlined.InsertDriveFile
import androidx.compose.material.icons.outlined.OpenInNew
import androidx.compose.material.icons.outlined.PictureAsPdf
import androidx.compose.material.icons.outlined.Slideshow
import androidx.compose.material.icons.outlined.TableChart
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.IconButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.material3.FilledTonalButton
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Surface

/* ============================ Nav & colors ============================ */

private const val TAG_URL = "url"
/**
 * The same literal keys "url" and "user" are written by spansToAnnotated and read back in
 * RichSpans, so a key changed in one place and not the others silently stops link or mention taps
 * from resolving.
 */
private const val TAG_USER = "user"

/**
 * A static local: when a caller provides a different value, everything below it recomposes. When
 * no provider exists, a fresh default BbsNav is used.
 */
internal val LocalBbsNav = staticCompositionLocalOf { BbsNav() }
/** The active BBS repository — resolves relative media URLs. */
internal val LocalBbsRepo = staticCompositionLocalOf<BbsRepository?> { null }

/** BBS palette mapped from the app's material scheme and the current skin tokens.
 *  Glass mode makes the background transparent. */
@Composable
internal fun bbsColors(): BbsColors {
  // The palette mixes two sources: text, outline and primary colors come from the Material scheme,
  // while background, card, rule and the warn and good hues come from the skin tokens.
  val cs = MaterialTheme.colorScheme
  val tk = LocalSkinTokens.current
  val dark = tk.dark
  // pal picks the first ARGB literal in dark mode and the second in light mode, so each hard-coded
  // hue below has a separate value per theme.
  fun pal(d: Long, l: Long) = if (dark) Color(d) else Color(l)
  // In glass mode the page background becomes fully transparent and the two container colors drop
  // to 60% and 70% alpha, so the skin behind them shows through.
  val glass = tk.isGlass
  // The arguments are positional, so their order must match the BbsColors constructor exactly. The
  // soft variants of each hue use a higher alpha in dark mode, for example 0.16 against 0.1 for
  // the primary, so the tint stays visible on dark cards.
  return BbsColors(
    if (glass) Color.Transparent else tk.opaqueBackground,
    tk.card,
    cs.onSurface, cs.onSurfaceVariant, cs.outline, tk.rule,
    cs.primary, cs.primary.copy(alpha = if (dark) 0.16f else 0.1f),
    tk.warn, tk.warn.copy(alpha = if (dark) 0.2f else 0.12f),
    tk.good, tk.good.copy(alpha = if (dark) 0.18f else 0.12f),
    pal(0xFFF5C451, 0xFFB7791F), pal(0xFFF5C451, 0xFFB7791F).copy(alpha = 0.14f),
    pal(0xFF0B1015, 0xFF1E2329), pal(0xFFD7DEE5, 0xFFE6EDF3),
    cs.surfaceContainer.copy(alpha = if (glass) 0.6f else 1f),
    cs.surfaceContainerHigh.copy(alpha = if (glass) 0.7f else 1f),
    dark,
  )
}

/** Parse a hex color, falling back if blank/invalid. */
internal fun catColor(c: BCategory?, fallback: Color): Color =
  runCatching { Color(android.graphics.Color.parseColor(c?.color ?: "")) }.getOrDefault(fallback)

/* ============================ Section chrome ============================ */

/** Name hash → distinct hue, so avatars without a photo still look populated. */
private val AVATAR_COLORS = listOf(
  0xFF5B8FF9, 0xFF5AD8A6, 0xFFF6BD16, 0xFFE8684A,
  0xFF6DC8EC, 0xFF9270CA, 0xFFFF9D4D, 0xFF269A99,
)

/**
 * Shows the photo when the URL resolves to something non-blank. Otherwise it draws a colored
 * circle holding the last two characters of the name. Both paths share the same size, circular
 * clip and optional click handler.
 */
@Composable
internal fun BbsAvatar(url: String?, name: String?, size: Dp, modifier: Modifier = Modifier, onClick: (() -> Unit)? = null) {
  val repo = LocalBbsRepo.current
  // Relative paths are made absolute through the repository. With no repository in scope the raw
  // value is kept, which may still be relative.
  val absUrl = repo?.abs(url) ?: url          // relative → absolute
  // The clip is applied before clickable, so the touch ripple stays inside the circle. The click
  // handler is attached only when onClick is given.
  val cd = modifier.size(size).clip(CircleShape).let { m -> if (onClick != null) m.clickable { onClick() } else m }
  if (!absUrl.isNullOrBlank()) {
    val ctx = LocalContext.current
    val req = ImageRequest.Builder(ctx).data(absUrl).crossfade(true).build()
    // The light gray background shows behind the image while it loads, or if it fails.
    AsyncImage(model = req, contentDescription = name,
      modifier = cd.background(Color(0xFFDDE2E6)), contentScale = ContentScale.Crop)
    // The early return keeps the initials fallback from also being drawn under the photo.
    return
  }
  // A null or blank name becomes "?", so the hash and the label below are never empty.
  val initial = (name ?: "?").ifBlank { "?" }
  // The mask clears the sign bit so the modulo is never negative. For example, a hash of -5 masks
  // to 2147483643, and that modulo 8 picks color index 3.
  val idx = (initial.hashCode() and 0x7fffffff) % AVATAR_COLORS.size
  Box(cd.background(Color(AVATAR_COLORS[idx])), contentAlignment = Alignment.Center) {
    // takeLast(2) shows at most two characters. The font scales with the avatar, so a 40dp avatar
    // gets 14.4sp text.
    Text(initial.takeLast(2), color = Color.White, fontSize = (size.value * 0.36f).sp,
      fontWeight = FontWeight.Medium, maxLines = 1)
  }
}

/**
 * Wraps BbsAvatar so that tapping opens the user's profile through LocalBbsNav.
 */
@Composable
internal fun UserAvatarOf(user: BUser?, size: Dp, modifier: Modifier = Modifier) {
  val nav = LocalBbsNav.current
  // Only positive ids are navigable. A null user, a null id, 0 or a negative id give an avatar
  // that is not clickable.
  val uid = user?.id?.takeIf { it > 0 }
  // The lambda is remembered per uid and nav, so BbsAvatar gets the same handler instance across
  // recompositions. A null uid yields a null handler.
  val onClick = remember(uid, nav) { uid?.let { { nav.user(it) } } }
  BbsAvatar(user?.avatar, user?.name, size, modifier, onClick)
}

/* ============================ Time formatting ============================ */

internal fun relTime(ms: Long): String {
  // Zero or negative timestamps mean "unknown" and render as an empty string.
  if (ms <= 0) return ""
  // The difference is in whole seconds. A timestamp in the future gives a negative value, which
  // falls into the first branch below.
  val diff = (System.currentTimeMillis() - ms) / 1000
  val now = Calendar.getInstance(); val then = Calendar.getInstance().apply { timeInMillis = ms }
  return when {
    // Under a minute shows a just-now label. After that, integer division gives minutes or hours;
    // for example, a diff of 7300 seconds shows 2 hours.
    diff < 60 -> "刚刚"; diff < 3600 -> "${diff / 60} 分钟前"; diff < 86400 -> "${diff / 3600} 小时前"
    // From 24 up to just under 48 hours it shows the yesterday label, based on elapsed time rather
    // than the calendar day. Up to a week it shows whole days, so 200000 seconds shows 2 days.
    diff < 172800 -> "昨天"; diff < 604800 -> "${diff / 86400} 天前"
    // Anything older than a week shows an absolute date: month and day if it is in the current
    // calendar year, otherwise the full year-month-day.
    then.get(Calendar.YEAR) == now.get(Calendar.YEAR) -> java.text.SimpleDateFormat("MM-dd", Locale.CHINA).format(Date(ms))
    else -> java.text.SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date(ms))
  }
}

/**
 * Absolute minute-precision timestamp. A non-positive value yields an empty string, matching
 * relTime.
 */
internal fun fullTime(ms: Long): String =
  if (ms <= 0) "" else java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(Date(ms))

/**
 * Large counts are shortened to one decimal place, rounded by the format. For example, 1999
 * becomes "2.0k" and 10000 uses the ten-thousand suffix with "1.0". Values under 1000, including
 * negatives, print as-is.
 */
internal fun compactNum(n: Int): String = when {
    n >= 10000 -> String.format(Locale.CHINA, "%.1f万", n / 10000f)
    n >= 1000 -> String.format(Locale.CHINA, "%.1fk", n / 1000f)
    else -> n.toString()
}

/**
 * A small rounded label with an optional leading icon. It is always a single line, with the icon
 * tinted the same as the text.
 */
@Composable
internal fun Pill(text: String, fg: Color, bg: Color, modifier: Modifier = Modifier, icon: ImageVector? = null) {
    // The clip comes before the background so the fill takes the 5dp rounded corners. Padding
    // comes last, so it sits inside the colored area.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(5.dp))
            .background(bg)
            .padding(horizontal = 6.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            Icon(icon, null, modifier = Modifier.size(11.dp), tint = fg)
            Spacer(Modifier.width(2.dp))
        }
        Text(text, color = fg, fontSize = 11.sp, fontWeight = FontWeight.Medium, lineHeight = 14.sp, maxLines = 1)
    }
}

/**
 * Renders nothing for a null category. Otherwise it shows a tinted capsule with a dot and the name
 * in the category's own color.
 */
@Composable
fun CategoryChip(category: BCategory?, onClick: (() -> Unit)? = null) {
    if (category == null) return
    val T = bbsColors()
    // A blank, missing or unparseable color string falls back to the theme accent, so every
    // category still gets a hue.
    val color = cn.belmedex.mtclab.ui.screens.bbs.catColor(category, T.accent)
    // The same color is reused as a faint background, at 18% alpha in dark mode and 10% in light.
    val base = Modifier.clip(RoundedCornerShape(6.dp)).background(color.copy(alpha = if (T.dark) 0.18f else 0.10f))
    val mod = if (onClick != null) base.clickable(onClick = onClick) else base
    Row(modifier = mod.padding(horizontal = 7.dp, vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(6.dp).clip(CircleShape).background(color))
        Spacer(Modifier.width(4.dp))
        Text(category.name, color = color, fontSize = 11.5.sp, fontWeight = FontWeight.Medium, maxLines = 1)
    }
}

/**
 * Hands the URL to whatever app handles ACTION_VIEW. NEW_TASK is added because the context passed
 * in need not be an Activity.
 */
internal fun openExternal(ctx: Context, url: String) {
    // Any exception from startActivity, such as no app matching the intent, is caught and turned
    // into a short toast instead of a crash.
    runCatching {
        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }.onFailure { Toast.makeText(ctx, "没有可以打开此链接的应用", Toast.LENGTH_SHORT).show() }
}

/**
 * Puts the text on the clipboard as plain text with the label "text", then confirms with a toast.
 * Callers may pass their own message, as CodeBlock does.
 */
internal fun copyText(ctx: Context, text: String, toast: String = "已复制") {
    val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    cm.setPrimaryClip(ClipData.newPlainText("text", text))
    Toast.makeText(ctx, toast, Toast.LENGTH_SHORT).show()
}

/** Route a human/web URL: real board pages stay in-app, anything else opens system browser. */
internal fun routeLink(ctx: Context, nav: BbsNav, repo: BbsRepository?, url: String) {
    // Links are resolved against the repository first, so a relative forum path gets the server's
    // host before it is checked.
    val resolved = repo?.abs(url) ?: url
    // A parse failure or a missing part yields an empty string, which simply fails the host check
    // and sends the link outside the app.
    val path = runCatching { Uri.parse(resolved).path }.getOrNull().orEmpty()
    val host = runCatching { Uri.parse(resolved).host }.getOrNull().orEmpty()
    // Only links on the fixed forum host, or on the host of ServerAddress.web, can be handled in
    // the app.
    val inApp = (host == "workstation.forum.example" || host == Uri.parse(ServerAddress.web).host)
    // Paths containing "/oss/" skip in-app routing even on the app's own host and always go to the
    // system.
    if (inApp && !path.contains("/oss/")) {
        // The regex is not anchored, so it matches anywhere in the path. For example,
        // "/bbs/p/123/" opens post 123 in the app.
        val p = Regex("/bbs/p/(\\d+)/?").find(path)
        if (p != null) { nav.post(p.groupValues[1].toInt()); return }
        val u = Regex("/bbs/u/(\\d+)/?").find(path)
        // Same pattern for profiles: "/bbs/u/42" opens user 42.
        if (u != null) { nav.user(u.groupValues[1].toInt()); return }
        // Any other forum path opens in the in-app web view, using the matched text from "/bbs/"
        // to the end of the path. For example, "/bbs/tags/x" passes "/bbs/tags/x", and the query
        // string is not included.
        val anyBbs = Regex("/bbs/.*").find(path)
        if (anyBbs != null) { nav.web(anyBbs.value); return }
    }
    // Reached for foreign hosts, "/oss/" paths and in-app paths outside "/bbs/". It opens the
    // resolved URL, not the original.
    openExternal(ctx, resolved)
}

/**
 * Builds one styled run per span, in order. Each integer flag counts as on only when it equals 1.
 * A null span list gives an empty string.
 */
fun spansToAnnotated(spans: List<BSpan>?, c: BbsColors, linkColor: Color): AnnotatedString =
    buildAnnotatedString {
        for (sp in spans ?: emptyList()) {
            // A span counts as a link if it carries a URL (a) or a mention id (m). Either one
            // forces the link color.
            val hasLink = sp.a != null || sp.m != null

            val isCode = sp.c == 1
            // Color priority is link, then inline code, then unspecified, so the surrounding
            // TextStyle color shows through. A span that is both link and code gets the link
            // color.
            val tColor: Color = when {
                hasLink -> linkColor
                isCode -> if (c.dark) Color(0xFFFF9E9E) else Color(0xFFC7254E)
                else -> Color.Unspecified
            }
            // Monospace is applied only to inline code. Null leaves the family from the outer
            // style.
            val fontFamily =
                if (sp.c == 1) FontFamily.Monospace
                else null
            // Background priority is code chip, then highlighter yellow (k), then a faint link
            // tint for mentions. Plain URL links get no background.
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
                    // Underline and strike-through can be set together, so both are merged into
                    // one decoration rather than one replacing the other.
                    sp.u == 1 && sp.s == 1 -> TextDecoration.combine(
                        listOf(TextDecoration.Underline, TextDecoration.LineThrough)
                    )
                    sp.u == 1 -> TextDecoration.Underline
                    sp.s == 1 -> TextDecoration.LineThrough
                    else -> null
                }
            )
            // The start offset is taken before appending, so the annotation below covers exactly
            // this span's text, including the thin spaces around code.
            val start = length
            withStyle(spanStyle) {
                // Inline code gets a thin space on each side so its chip background does not touch
                // the neighboring characters.
                if (sp.c != 1) {
                    append(sp.x)
                } else {
                    // Thin spaces pad inline code
                    append("\u2009")
                    append(sp.x)
                    append("\u2009")
                }
            }
            // The URL annotation lets RichSpans find the link at the tapped character.
            if (sp.a != null) addStringAnnotation("url", sp.a!!, start, length)

            // The mention id is stored as a string, and RichSpans parses it back with toInt when
            // tapped.
            if (sp.m != null) addStringAnnotation("user", sp.m.toString(), start, length)
        }
    }

/**
 * Renders a span list as text, and makes it tappable only when it actually contains links or
 * mentions.
 */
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
    // The string is rebuilt only when the spans or the dark flag change. Other palette changes
    // that keep the same dark flag reuse the cached colors.
    val anno = remember(spans, c.dark) { spansToAnnotated(spans, c, c.accent) }
    // Plain Text is used when there are no annotations, so unlinked paragraphs skip click handling
    // entirely.
    val hasLink = remember(anno) { anno.getStringAnnotations(0, anno.length).isNotEmpty() }
    if (!hasLink) {
        Text(anno, modifier = modifier, style = style)
    } else {
        // On a tap, a mention wins over a URL at the same position. The labeled return stops after
        // navigating to the user, so the URL branch does not also fire.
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
                    // URL taps go through routeLink, which decides between an in-app screen and
                    // the system browser.
                    routeLink(ctx, nav, repo, it.item)
                }
            }
        )
    }
}

/**
 * Lays out a block list vertically. Dense mode, used for nested content, tightens the gaps from
 * 12dp to 8dp. A null list renders an empty column.
 */
@Composable
fun BbsBlocks(blocks: List<BBlock>?, modifier: Modifier = Modifier, dense: Boolean = false) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(if (dense) 8.dp else 12.dp)) {
        for (b in blocks ?: emptyList()) BbsBlock(b, dense)
    }
}

/**
 * The shared paragraph style: dense mode shrinks text from 16sp to 15sp and line height from 26sp
 * to 23sp.
 */
@Composable private fun bodyStyle(dense: Boolean): TextStyle = TextStyle(
    color = bbsColors().text,
    fontSize = if (dense) 15.sp else 16.sp,
    lineHeight = if (dense) 23.sp else 26.sp
)

// ---------- 块级渲染 ----------


@Composable
fun BbsBlock(b: BBlock, dense: Boolean = false) {
    // Chooses a renderer by the block type string. Unknown types fall back to paragraph rendering,
    // so new server block kinds still show their spans.
    val C = bbsColors()
    val ctx = LocalContext.current
    val nav = LocalBbsNav.current
    val repo = LocalBbsRepo.current
    when (b.t) {
        "h" -> {
            // A missing level is treated as 2, giving 19sp; levels 4 and above share 16sp. Line
            // height is 1.4 times the size, so a level-1 heading gets 30.8sp.
            val size = when (b.l ?: 2) { 1 -> 22; 2 -> 19; 3 -> 17; else -> 16 }.sp
            RichSpans(
                b.s,
                TextStyle(C.text, fontSize = size, fontWeight = FontWeight.Bold, lineHeight = size * 1.4f),
                Modifier.padding(top = if (dense) 2.dp else 6.dp)
            )
        }
        "p" -> RichSpans(b.s, bodyStyle(dense))
        "hr" -> HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp), color = C.line)
        "img" -> {
            // 点击放大
            val zoom = remember { mutableStateOf(false) }
            // A null src with no repository leaves url null: the image request still runs and
            // shows the error box, but the zoom dialog is never opened.
            val url = repo?.abs(b.src) ?: b.src   // 优先用仓库解析出的地址，否则用原地址
            val req = ImageRequest.Builder(ctx).data(url).crossfade(true).build()
            // Tapping the image sets the zoom flag. The flag is remembered per block in the
            // composition, so it resets if the block leaves the screen.
            val clickMod = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).clickable { zoom.value = true }
            // While loading, a 180dp placeholder holds the space. On failure, a shorter 72dp box
            // with a message replaces it.
            SubcomposeAsyncImage(
                model = req,
                contentDescription = b.alt,
                modifier = clickMod,
                loading = {
                    Box(
                        Modifier.fillMaxWidth().height(180.dp).background(C.chip),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
                    }
                },
                error = {
                    Box(
                        Modifier.fillMaxWidth().height(72.dp).background(C.chip),
                        contentAlignment = Alignment.Center
                    ) { Text("图片加载失败", fontSize = 13.sp, color = C.faint) }
                },
                contentScale = ContentScale.FillWidth
            )
            // The full-screen viewer appears only while the flag is set and a URL exists. Its
            // close callback clears the flag.
            if (zoom.value && url != null) ZoomImageDialog(url) { zoom.value = false }
        }
        "code" -> CodeBlock(b.text.orEmpty(), b.lang.orEmpty())
        "table" -> TableBlock(b)
        "details" -> {
            // Collapsible section; it starts closed. The state is kept per composition and is not
            // saved across process death.
            val open = remember { mutableStateOf(false) }
            val shape = RoundedCornerShape(8.dp)
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(shape)
                    .border(1.dp, C.line, shape)
            ) {
                // The whole header row toggles the open state, and the chevron flips between
                // expand and collapse.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { open.value = !open.value }
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        if (open.value) Icons.Outlined.ExpandLess else Icons.Outlined.ExpandMore,
                        contentDescription = null, modifier = Modifier.size(18.dp), tint = C.sub
                    )
                    Spacer(Modifier.width(6.dp))
                    // The summary always uses the dense style, whatever the outer density.
                    RichSpans(b.sum, bodyStyle(true))
                }
                // The child blocks are rendered recursively in dense mode and animate in and out
                // with the toggle.
                AnimatedVisibility(visible = open.value) {
                    BbsBlocks(
                        b.b,
                        Modifier.padding(start = 12.dp, end = 12.dp, bottom = 12.dp),
                        true
                    )
                }
            }
        }
        "quote" -> Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(IntrinsicSize.Min)
                .clip(RoundedCornerShape(6.dp))
                .background(C.quoteBg),
            verticalAlignment = Alignment.Top
        ) {
            // The row's intrinsic minimum height lets this 3dp accent bar stretch with
            // fillMaxHeight to the full height of the quoted content.
            Box(Modifier.width(3.dp).fillMaxHeight().background(C.accent.copy(alpha = 0.6f)))
            CompositionLocalProvider(LocalContentColor provides C.sub) {
                // The quoted content is rendered recursively in dense mode, so quotes can nest any
                // block type.
                BbsBlocks(b.b, Modifier.padding(horizontal = 12.dp, vertical = 10.dp), true)
            }
        }
        "list" -> Column(verticalArrangement = Arrangement.spacedBy(if (dense) 4.dp else 6.dp)) {
            // A null items list renders an empty column. Each item is itself a block list rendered
            // recursively.
            b.items?.forEachIndexed { i, item ->
                Row(verticalAlignment = Alignment.Top) {
                    // Ordered lists count from start, or 1 if it is missing. With start 3, the
                    // second item (i = 1) is labeled "4.". Unordered lists use a bullet.
                    val marker = if (b.o == true) "${(b.start ?: 1) + i}." else "•"
                    Text(
                        marker,
                        style = bodyStyle(dense).copy(
                            color = if (b.o == true) C.sub else C.accent,
                            fontWeight = FontWeight.SemiBold
                        ),
                        modifier = Modifier.widthIn(min = if (b.o == true) 22.dp else 14.dp)
                    )
                    Spacer(Modifier.width(4.dp))
                    // The weight gives the item's content all the width left after the marker, so
                    // long items wrap under themselves, not under the marker.
                    BbsBlocks(item, Modifier.weight(1f), true)
                }
            }
        }
        "attach" -> AttachCard(b.name.orEmpty(), b.size.orEmpty()) { openBlockLink(b, ctx, repo) }
        "embed" -> {
            // A null src makes the !! throw inside runCatching, which turns it into an empty host
            // caption.
            val host = runCatching { Uri.parse(b.src!!).host }.getOrNull().orEmpty()
            AttachCard("外部视频 / 网页", host, Icons.Outlined.OndemandVideo) {
                b.src?.let {
                    // Protocol-relative sources such as "//host/x" get an https scheme before
                    // being opened. A null src makes the tap do nothing.
                    openExternal(ctx, if (it.startsWith("//")) "https:$it" else it)
                }
            }
        }
        "audio", "video" -> {
            // 帖子媒体：点击在 App 内播放（复用聊天的 VideoPlayerDialog）。
            val playing = remember { mutableStateOf(false) }
            // The source is resolved against the repository when one is present, otherwise the raw
            // src is used. It stays null if src is null.
            var playUrl: String? = null
            (repo?.abs(b.src) ?: b.src)?.let { playUrl = it }
            val isVideo = b.t == "video"
            val base = Modifier.fillMaxWidth()
            // Video gets a dark 16:9 frame; audio gets a compact 64dp bar. Both open the player on
            // tap.
            val boxMod = (if (isVideo) base.aspectRatio(16f / 9f) else base.height(64.dp))
                .clip(RoundedCornerShape(10.dp))
                .background(if (isVideo) Color(0xFF111418) else C.chip)
                .clickable { playing.value = true }
            Box(boxMod, contentAlignment = Alignment.Center) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        Modifier.size(if (isVideo) 54.dp else 38.dp).clip(CircleShape)
                            .background(if (isVideo) Color(0x66FFFFFF) else C.accent),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(Icons.Filled.PlayArrow, "播放", Modifier.size(if (isVideo) 32.dp else 24.dp), Color.White)
                    }
                    // Only audio shows a caption next to the play button. Video shows just the
                    // centered button.
                    if (!isVideo) {
                        Spacer(Modifier.width(10.dp))
                        Text("音频 · 点击播放", color = C.text, fontSize = 14.sp)
                    }
                }
            }
            // The player opens only when a non-blank URL exists, so tapping a block with no source
            // only sets the flag.
            if (playing.value && !playUrl.isNullOrBlank()) {
                val u = playUrl!!
                // Passes the parsed URL, null, a callback that opens the same URL in an outside
                // app, and a dismiss callback that clears the playing flag.
                VideoPlayerDialog(Uri.parse(u), null, { openExternal(ctx, u) },
                    { playing.value = false })
            }
        }
        else -> RichSpans(b.s, bodyStyle(dense))   // 兜底：未知块按段落渲染
    }
}

private fun getBlockFlag3(state: MutableState<Boolean>): Boolean { return state.value }
private fun setBlockFlag4(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun getBlockFlag10(state: MutableState<Boolean>): Boolean { return state.value }
private fun setBlockFlag11(state: MutableState<Boolean>, value: Boolean) { state.value = value }
/**
 * Attachment blocks without an href do nothing when tapped. Otherwise the link is resolved and
 * handed to the system.
 */
private fun openBlockLink(block: BBlock, context: Context, repository: BbsRepository?) {
    val href = block.href ?: return
    openExternal(context, repository?.abs(href) ?: href)
}
private fun getBlockFlag21(state: MutableState<Boolean>): Boolean { return state.value }
private fun setBlockFlag22(state: MutableState<Boolean>, value: Boolean) { state.value = value }
/**
 * A code block with a header row: the language label, or "code" when the language is blank, sits
 * beside a copy button that copies the whole code with its own toast. The body keeps its original
 * line breaks and scrolls sideways rather than wrapping.
 */
@Composable
fun CodeBlock(code: String, lang: String) {
    val c = bbsColors()
    val context = LocalContext.current
    Column(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(c.codeBg),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 12.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = lang.ifBlank { "code" },
                modifier = Modifier.weight(1f),
                color = Color(0xFF8B949E),
                fontSize = 12.sp,
                fontFamily = FontFamily.Monospace,
            )
            TextButton(
                onClick = { copyText(context, code, "代码已复制") },
                contentPadding = PaddingValues(horizontal = 8.dp),
                content = ComposableSingletonsBbsUiKt.copyButtonContent,
            )
        }
        Text(
            text = code,
            modifier = Modifier
                .horizontalScroll(rememberScrollState())
                .padding(start = 12.dp, end = 12.dp, bottom = 12.dp),
            color = c.codeText,
            fontSize = 13.sp,
            fontFamily = FontFamily.Monospace,
            lineHeight = 20.sp,
        )
    }
}

/**
 * Draws a grid with one column for each cell of the widest row. Shorter rows get empty cells, and
 * a table with no cells renders nothing.
 */
@Composable
private fun TableBlock(block: BBlock) {
    val c = bbsColors()
    val rows = block.rows.orEmpty()
    val cols = rows.maxOfOrNull { it.c?.size ?: 0 } ?: 0
    if (cols == 0) return

    // 列宽由内容估算（按字符数放大，宽字符计 2）。
    val autoWidths = remember(block) {
        // Each column's width comes from its longest cell, with characters above U+2E80 counted as
        // 2. For example, "ab" plus one such character counts 4, giving 4 × 7 + 24 = 52, which is
        // raised to the 72dp minimum. A count of 40 gives 304, capped at 220dp.
        List(cols) { ci ->
            val len = rows.maxOf { it.c?.getOrNull(ci)?.sumOf { s -> s.x.sumOf { ch -> if (ch > '\u2e80') 2 else 1 } } ?: 0 }
            (len * 7 + 24).coerceIn(72, 220).dp
        }
    }
    val tableShape = RoundedCornerShape(8.dp)
    BoxWithConstraints(
        Modifier
            .fillMaxWidth()
            .clip(tableShape)
            .border(1.dp, c.line, tableShape)
    ) {
        // The sum of the estimated widths decides between stretching and scrolling.
        val totalAuto = autoWidths.fold(0.dp) { acc, w -> acc + w }
        val fill = maxWidth - 2.dp // 内容整表不够宽时，列按比例放大保证宽度拉满 (与边框内同宽)
        // Narrow tables are scaled up proportionally to fill the width inside the 2dp border. For
        // example, columns of 72 and 100 with 344dp available double to 144 and 200. Wider tables
        // keep their estimates and scroll sideways.
        val widths = if (totalAuto < fill) autoWidths.map { it * (fill / totalAuto) } else autoWidths
        Column(Modifier.horizontalScroll(rememberScrollState())) {
            rows.forEachIndexed { ri, row ->
                Row(
                    Modifier.background(
                        when {
                            // Header rows always get the chip background. Other rows alternate
                            // between transparent (even index) and faint chip (odd index).
                            row.h -> c.chip
                            ri % 2 == 0 -> Color.Transparent
                            else -> c.chip.copy(alpha = 0.45f)
                        }
                    )
                ) {
                    for (ci in 0 until cols) {
                        // A missing cell passes null, which RichSpans renders as empty text, so
                        // the columns stay aligned.
                        val cell = row.c?.getOrNull(ci)
                        Box(Modifier.width(widths[ci]).padding(horizontal = 10.dp, vertical = 8.dp)) {
                            RichSpans(
                                cell,
                                TextStyle(
                                    color = c.text, fontSize = 14.sp, lineHeight = 20.sp,
                                    fontWeight = if (row.h) FontWeight.SemiBold else null
                                )
                            )
                        }
                    }
                }
                // Dividers go only between rows, never after the last one, and span the summed
                // column width so they scroll with the content.
                if (ri < rows.size - 1) {
                    HorizontalDivider(Modifier.width(widths.fold(0.dp) { acc, w -> acc + w }), color = c.line)
                }
            }
        }
    }
}

// Icon and tint for an attachment, chosen by its file extension.
private fun fileIcon(name: String): Pair<ImageVector, Color> =
    when (name.substringAfterLast('.', "").lowercase(Locale.ROOT)) {
        "r", "md", "py", "txt", "json", "ipynb" -> Icons.Outlined.Code to Color(0xFF0E7490)
        "7z", "gz", "rar", "tgz", "zip" -> Icons.Outlined.FolderZip to Color(0xFF8E6CDB)
        "fa", "cif", "pdb", "sdf", "mol2", "fasta" -> Icons.Outlined.Biotech to Color(0xFF0D7377)
        "csv", "xls", "xlsx" -> Icons.Outlined.TableChart to Color(0xFF1E8E4F)
        "doc", "docx" -> Icons.Outlined.Description to Color(0xFF2B6CE6)
        "pdf" -> Icons.Outlined.PictureAsPdf to Color(0xFFE5484D)
        "ppt", "pptx" -> Icons.Outlined.Slideshow to Color(0xFFE5761F)
        else -> Icons.Outlined.InsertDriveFile to Color(0xFF6B7682)
    }

/**
 * A tappable file row. An explicit icon overrides the one chosen from the file extension, but the
 * tint always comes from the extension.
 */
@Composable
fun AttachCard(
    name: String,
    size: String,
    icon: ImageVector? = null,
    onClick: () -> Unit,
) {
    val colors = bbsColors()
    val (defaultIcon, tint) = fileIcon(name)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .border(1.dp, colors.line, RoundedCornerShape(10.dp))
            .background(colors.card)
            .clickable(onClick = onClick)
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(tint.copy(alpha = 0.12f)),
            contentAlignment = Alignment.Center
        ) {
            // The extension-based tint is also used, at 12% alpha, for the icon's square
            // background.
            Icon(icon ?: defaultIcon, contentDescription = null, modifier = Modifier.size(22.dp), tint = tint)
        }
        Spacer(Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                name,
                color = colors.text,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            // The size line is omitted when blank, so the name centers by itself.
            if (size.isNotBlank()) {
                Text(size, color = colors.faint, fontSize = 12.sp)
            }
        }
        Icon(
            Icons.Outlined.OpenInNew,
            contentDescription = "\u6253\u5f00",
            modifier = Modifier.size(18.dp),
            tint = colors.faint
        )
    }
}

/** Full-screen image viewer with zoom/pan gestures, a close button and an open-externally button. */
@Composable
fun ZoomImageDialog(url: String, onClose: () -> Unit) {
    // Zoom and offset are remembered where the dialog is hosted. Because BbsBlock composes the
    // dialog only while open, each opening starts at 1x and centered.
    val ctx = LocalContext.current
    var zoom by remember { mutableStateOf(1f) }
    var offX by remember { mutableStateOf(0f) }
    var offY by remember { mutableStateOf(0f) }
    // Turning off the platform default width lets the black backdrop cover the full screen, not a
    // dialog-sized window.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        // Tap closes the viewer; double tap resets the scale and pan. The handler is remembered
        // per onClose, so a new close callback gets a new handler.
        val zoomGesture = remember(onClose) {
            PointerInputEventHandler {
                detectTapGestures(
                    onDoubleTap = { zoom = 1f; offX = 0f; offY = 0f },
                    onTap = { onClose() }
                )
            }
        }
        val dragGesture = remember {
            PointerInputEventHandler {
                // Each pinch frame multiplies the scale by the gesture factor, and pans add pixel
                // offsets, so both build up over successive gestures.
                detectTransformGestures { _, pan, gestureZoom, _ ->
                    zoom *= gestureZoom
                    offX += pan.x
                    offY += pan.y
                }
            }
        }
        // Tap and transform detection run as separate pointer-input stages. The Unit key keeps
        // them from restarting on recomposition.
        Box(Modifier.fillMaxSize().background(Color.Black)
            .pointerInput(Unit, zoomGesture)
            .pointerInput(Unit, dragGesture)) {
            // The image is drawn fitted to the screen, then scaled and shifted on the graphics
            // layer, so zooming does not trigger a new layout.
            AsyncImage(model = url, contentDescription = "图片",
                modifier = Modifier.fillMaxSize().graphicsLayer(scaleX = zoom, scaleY = zoom, translationX = offX, translationY = offY),
                contentScale = ContentScale.Fit)
            IconButton(onClick = onClose, Modifier.align(Alignment.TopStart).padding(12.dp).clip(CircleShape).background(Color(0x55000000)),
                content = ComposableSingletonsBbsUiKt.closeIcon)
            // The bottom-right button hands the image URL to an outside app through openExternal.
            IconButton(onClick = { openExternal(ctx, url) },
                Modifier.align(Alignment.BottomEnd).padding(24.dp).size(44.dp).clip(CircleShape).background(Color(0x66FFFFFF)),
                content = ComposableSingletonsBbsUiKt.saveImageIcon)
        }
    }
}

/** 单行用户名，超长时省略。 */
@Composable
fun UserName(name: String, fontSize: TextUnit, color: Color, modifier: Modifier = Modifier) =
    Text(text = name, color = color, fontSize = fontSize, fontWeight = FontWeight.SemiBold,
        overflow = TextOverflow.Ellipsis, maxLines = 1, modifier = modifier)

/** 角色主题点缀：板主=紫 / 主力=青 / 新人=浅灰。 */
@Composable
fun bbsTone(modRole: String, bigRole: String): Color = when {
    // Moderation role takes priority over the contributor role, so a "mod" who is also "rookie"
    // gets the purple tone. Unmatched roles use the normal text color.
    modRole in listOf("super", "admin", "mod") -> Color(0xFFB794F4)
    bigRole == "core" -> Color(0xFF0FB9AA)
    bigRole == "rookie" -> Color(0xFFA7B2C4)
    else -> bbsColors().text
}

/* -------------------- 小骨架屏 -------------------- */

@Composable
fun BbsSkel(width: Dp, height: Dp) {
    // A skeleton placeholder whose alpha pulses between 0.55 and 1 over 800ms, reversing each
    // cycle.
    val bc = MaterialTheme.colorScheme.surfaceVariant
    val t = rememberInfiniteTransition()
    val a by t.animateFloat(
        0.55f, 1f, infiniteRepeatable(tween(800), RepeatMode.Reverse))
    Box(Modifier.width(width).height(height).clip(RoundedCornerShape(6.dp))
        .background(bc.copy(alpha = a)))
}

/** 圆形实心按钮(半透白底加描边)。 */
@Composable
private fun AtButton(size: Dp, icon: ImageVector, onClick: () -> Unit) {
    // A translucent white circle with a thin outline. indication = null removes the ripple, so
    // taps give no visual feedback. The icon is half the button size.
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(Color.White.copy(alpha = 0.16f))
            .border(1.dp, Color.White.copy(alpha = 0.30f), CircleShape)
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Icon(icon, null, Modifier.size(size * 0.5f), tint = Color.White) }
}

/* -------------------- 空态 + 数字小样式 -------------------- */

@Composable
fun EmptyState(icon: ImageVector, title: String, sub: String = "",
               action: String? = null, onAction: (() -> Unit)? = null) {
    // A centered placeholder for empty lists. The subtitle appears only when non-blank, and the
    // button only when both its label and its handler are given.
    val c = bbsColors()
    Column(Modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 56.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        // The icon sits in a soft accent circle, and the icon itself is tinted with the full
        // accent.
        Box(Modifier.size(72.dp).clip(CircleShape).background(c.accentSoft), contentAlignment = Alignment.Center) {
            Icon(icon, null, Modifier.size(34.dp), tint = c.accent)
        }
        Spacer(Modifier.height(16.dp))
        Text(title, color = c.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        if (sub.isNotBlank()) {
            Spacer(Modifier.height(6.dp))
            Text(sub, color = c.sub, fontSize = 13.sp, lineHeight = 19.sp)
        }
        if (action != null && onAction != null) {
            Spacer(Modifier.height(18.dp))
            FilledTonalButton(onClick = onAction) { Text(action) }
        }
    }
}

@Composable
fun StatItem(icon: ImageVector, n: Int, tint: Color, highlight: Boolean = false) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, Modifier.size(15.dp), tint = tint)
        Spacer(Modifier.width(3.dp))
        // 12345 shows as "1.2万" and 1500 as "1.5k". With highlight off, the weight is null and
        // the text's default weight is used.
        Text(compactNum(n), color = tint, fontSize = 12.5.sp,
            fontWeight = if (highlight) FontWeight.SemiBold else null)
    }
}

// The section card: a surface that wraps its content in a padded column.
// In dark mode it gets a thin border in the line color.
@Composable
fun SectionCard(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit
) {
    val colors = bbsColors()
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = colors.card,
        border = if (colors.dark) BorderStroke(1.dp, colors.line) else null,
        shadowElevation = 0.dp
    ) {
        Column(Modifier.padding(16.dp), content = content)
    }
}
/* ============================ Skin icons & badges ============================ */

/** Icons the editor toolbar draws through [skinIcon]. */
enum class SkinIcon(val vector: ImageVector) {
    /**
     * Back uses the auto-mirrored arrow, so it flips in right-to-left layouts. The other icons
     * keep one direction.
     */
    Back(Icons.AutoMirrored.Filled.ArrowBack),
    Bold(Icons.Outlined.FormatBold),
    Italic(Icons.Outlined.FormatItalic),
    Image(Icons.Outlined.Image),
    Play(Icons.Filled.PlayArrow),
    Paperclip(Icons.Outlined.AttachFile),
    Close(Icons.Filled.Close),
}

/** Painter for [icon], tinted with [tint] (null = untinted, e.g. inside an `Icon` that tints itself). */
@Composable
fun skinIcon(icon: SkinIcon, tint: Color?): Painter? {
    // Rebuilds a painter from the vector's own sizes and root group, so a tint can be applied. A
    // null tint maps to Color.Unspecified, which leaves the icon untinted. autoMirror is copied
    // over, so Back still mirrors in right-to-left layouts.
    val v = icon.vector
    return rememberVectorPainter(
        defaultWidth = v.defaultWidth, defaultHeight = v.defaultHeight,
        viewportWidth = v.viewportWidth, viewportHeight = v.viewportHeight,
        name = v.name, tintColor = tint ?: Color.Unspecified, tintBlendMode = v.tintBlendMode,
        autoMirror = v.autoMirror,
    ) { _, _ -> RenderVectorGroup(group = v.root) }
}

/** Selectable pill (category / tag chips in the editor). */
@Composable
fun SkinBadge(text: String, selected: Boolean, onClick: () -> Unit) {
    // A selected badge gets accent text, a semibold weight and a soft accent background. An
    // unselected one uses normal text on the chip color.
    val c = bbsColors()
    Text(
        text,
        color = if (selected) c.accent else c.text,
        fontSize = 13.sp,
        fontWeight = if (selected) FontWeight.SemiBold else null,
        maxLines = 1,
        modifier = Modifier
            .clip(RoundedCornerShape(16.dp))
            .background(if (selected) c.accentSoft else c.chip)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
    )
}

/** Ink aliases of the palette used by the editor: main, secondary and faint text, accent text. */
internal val BbsColors.ink: Color get() = text
/**
 * Each alias returns the palette field it names, so changing the palette changes the editor's ink
 * colors as well.
 */
internal val BbsColors.ink2: Color get() = sub
internal val BbsColors.ink3: Color get() = faint
internal val BbsColors.accentInk: Color get() = accent
/**
 * blue is the accent color, so it follows the theme's primary rather than being a fixed blue.
 */
internal val BbsColors.blue: Color get() = accent

/** Rounded filled background. */
internal fun Modifier.surface(color: Color, radius: Dp): Modifier =
    clip(RoundedCornerShape(radius)).background(color)
