package cn.belmedex.mtclab.ui.screens.bbs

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

/* ============================ Nav & colors ============================ */

private const val TAG_URL = "url"
private const val TAG_USER = "user"

internal val LocalBbsNav = staticCompositionLocalOf { BbsNav() }
/** The active BBS repository — resolves relative media URLs. */
internal val LocalBbsRepo = staticCompositionLocalOf<BbsRepository?> { null }

/** BBS palette mapped from the app's material scheme and the current skin tokens.
 *  Glass mode makes the background transparent. */
@Composable
internal fun bbsColors(): BbsColors {
  val cs = MaterialTheme.colorScheme
  val tk = LocalSkinTokens.current
  val dark = tk.dark
  fun pal(d: Long, l: Long) = if (dark) Color(d) else Color(l)
  val glass = tk.isGlass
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

@Composable
internal fun BbsAvatar(url: String?, name: String?, size: Dp, modifier: Modifier = Modifier, onClick: (() -> Unit)? = null) {
  val repo = LocalBbsRepo.current
  // Without a repository, the URL is used as given.
  val absUrl = repo?.abs(url) ?: url          // relative → absolute
  val cd = modifier.size(size).clip(CircleShape).let { m -> if (onClick != null) m.clickable { onClick() } else m }
  if (!absUrl.isNullOrBlank()) {
    val ctx = LocalContext.current
    val req = ImageRequest.Builder(ctx).data(absUrl).crossfade(true).build()
    AsyncImage(model = req, contentDescription = name,
      modifier = cd.background(Color(0xFFDDE2E6)), contentScale = ContentScale.Crop)
    return
  }
  val initial = (name ?: "?").ifBlank { "?" }
  // Masking the sign bit keeps the hash non-negative, so the modulo always yields a valid index;
  // the same name always gets the same colour.
  val idx = (initial.hashCode() and 0x7fffffff) % AVATAR_COLORS.size
  Box(cd.background(Color(AVATAR_COLORS[idx])), contentAlignment = Alignment.Center) {
    // Shows the last two characters of the name, or "?" when it is null or blank. Font scales with
    // size, e.g. 40dp gives 14.4sp.
    Text(initial.takeLast(2), color = Color.White, fontSize = (size.value * 0.36f).sp,
      fontWeight = FontWeight.Medium, maxLines = 1)
  }
}

@Composable
internal fun UserAvatarOf(user: BUser?, size: Dp, modifier: Modifier = Modifier) {
  val nav = LocalBbsNav.current
  val uid = user?.id?.takeIf { it > 0 }
  // Keyed on uid and nav so the lambda stays the same across recompositions. It is null without a
  // positive id, which leaves the avatar unclickable.
  val onClick = remember(uid, nav) { uid?.let { { nav.user(it) } } }
  BbsAvatar(user?.avatar, user?.name, size, modifier, onClick)
}

/* ============================ Time formatting ============================ */

internal fun relTime(ms: Long): String {
  // Zero or negative timestamps render as an empty string.
  if (ms <= 0) return ""
  // Elapsed seconds. A timestamp in the future gives a negative diff and falls into "刚刚".
  val diff = (System.currentTimeMillis() - ms) / 1000
  val now = Calendar.getInstance(); val then = Calendar.getInstance().apply { timeInMillis = ms }
  return when {
    diff < 60 -> "刚刚"; diff < 3600 -> "${diff / 60} 分钟前"; diff < 86400 -> "${diff / 3600} 小时前"
    // 86400 to 172799 seconds (1 to 2 days) reads as "昨天"; 2 to 6 days shows the day count; from 7
    // days on, a date is shown, without the year when it is the current calendar year.
    diff < 172800 -> "昨天"; diff < 604800 -> "${diff / 86400} 天前"
    then.get(Calendar.YEAR) == now.get(Calendar.YEAR) -> java.text.SimpleDateFormat("MM-dd", Locale.CHINA).format(Date(ms))
    else -> java.text.SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date(ms))
  }
}

internal fun fullTime(ms: Long): String =
  if (ms <= 0) "" else java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(Date(ms))
