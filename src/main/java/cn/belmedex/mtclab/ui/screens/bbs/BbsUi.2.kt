package cn.belmedex.mtclab.ui.screens.bbs

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.belmedex.mtclab.bbs.BCategory
import cn.belmedex.mtclab.bbs.BbsRepository
import java.util.Locale
import cn.belmedex.mtclab.util.ServerAddress

/**
 * Examples: 12345 gives "1.2万", 1500 gives "1.5k", and 9999 gives "10.0k". Negative values are
 * printed as they are.
 */
internal fun compactNum(n: Int): String = when {
    n >= 10000 -> String.format(Locale.CHINA, "%.1f万", n / 10000f)
    n >= 1000 -> String.format(Locale.CHINA, "%.1fk", n / 1000f)
    else -> n.toString()
}

@Composable
internal fun Pill(text: String, fg: Color, bg: Color, modifier: Modifier = Modifier, icon: ImageVector? = null) {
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

@Composable
fun CategoryChip(category: BCategory?, onClick: (() -> Unit)? = null) {
    // A null category renders nothing.
    if (category == null) return
    val T = bbsColors()
    val color = cn.belmedex.mtclab.ui.screens.bbs.catColor(category, T.accent)
    val base = Modifier.clip(RoundedCornerShape(6.dp)).background(color.copy(alpha = if (T.dark) 0.18f else 0.10f))
    val mod = if (onClick != null) base.clickable(onClick = onClick) else base
    Row(modifier = mod.padding(horizontal = 7.dp, vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(6.dp).clip(CircleShape).background(color))
        Spacer(Modifier.width(4.dp))
        Text(category.name, color = color, fontSize = 11.5.sp, fontWeight = FontWeight.Medium, maxLines = 1)
    }
}

internal fun openExternal(ctx: Context, url: String) {
    runCatching {
        // NEW_TASK lets a non-Activity context start the viewer. A missing handler is caught and
        // shown as a toast.
        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }.onFailure { Toast.makeText(ctx, "没有可以打开此链接的应用", Toast.LENGTH_SHORT).show() }
}

internal fun copyText(ctx: Context, text: String, toast: String = "已复制") {
    val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    cm.setPrimaryClip(ClipData.newPlainText("text", text))
    Toast.makeText(ctx, toast, Toast.LENGTH_SHORT).show()
}

/** Route a human/web URL: real board pages stay in-app, anything else opens system browser. */
internal fun routeLink(ctx: Context, nav: BbsNav, repo: BbsRepository?, url: String) {
    // Without a repository the url is used as given, so a relative link has no host and opens
    // externally.
    val resolved = repo?.abs(url) ?: url
    val path = runCatching { Uri.parse(resolved).path }.getOrNull().orEmpty()
    val host = runCatching { Uri.parse(resolved).host }.getOrNull().orEmpty()
    // The IP host is read back through Uri.parse, so it is compared in the same form as the parsed
    // link host.
    val inApp = (host == "workstation.forum.example" || host == Uri.parse(ServerAddress.web).host)
    // Paths containing "/oss/" always open externally, even on the forum hosts.
    if (inApp && !path.contains("/oss/")) {
        // Post links are checked before user links, then any other /bbs/ path. The pattern may
        // match anywhere in the path.
        val p = Regex("/bbs/p/(\\d+)/?").find(path)
        if (p != null) { nav.post(p.groupValues[1].toInt()); return }
        val u = Regex("/bbs/u/(\\d+)/?").find(path)
        if (u != null) { nav.user(u.groupValues[1].toInt()); return }
        // The value runs from "/bbs/" to the end of the path. The query and fragment are not
        // included, because Uri.path excludes them.
        val anyBbs = Regex("/bbs/.*").find(path)
        if (anyBbs != null) { nav.web(anyBbs.value); return }
    }
    openExternal(ctx, resolved)
}
