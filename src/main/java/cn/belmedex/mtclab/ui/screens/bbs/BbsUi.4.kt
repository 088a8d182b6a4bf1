package cn.belmedex.mtclab.ui.screens.bbs

import android.net.Uri
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.OndemandVideo
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.belmedex.mtclab.bbs.BBlock
import cn.belmedex.mtclab.bbs.BbsRepository
import cn.belmedex.mtclab.ui.screens.chat.VideoPlayerDialog
import coil.compose.SubcomposeAsyncImage
import coil.request.ImageRequest

// ---------- 块级渲染 ----------

// CompositionLocal：跨块传递导航回调与 BBS 仓库。
private val LocalBbsNav = staticCompositionLocalOf { BbsNav() }
/**
 * Defaults to null, so without a provider every block uses its raw `src` address and attachments
 * get no repository.
 */
private val LocalBbsRepo = staticCompositionLocalOf<BbsRepository?> { null }

@Composable
fun BbsBlock(b: BBlock, dense: Boolean = false) {
    val C = bbsColors()
    val ctx = LocalContext.current
    val nav = LocalBbsNav.current
    val repo = LocalBbsRepo.current
    when (b.t) {
        "h" -> {
            // A missing level counts as 2. Levels 1 to 3 get 22, 19 and 17 sp, and anything else
            // gets 16 sp. Line height is 1.4 times the size, so 19 sp gives 26.6 sp.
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
            // A relative address only loads after the repository resolves it. With no repository,
            // `src` is used as is.
            val url = repo?.abs(b.src) ?: b.src   // 优先用仓库解析出的地址，否则用原地址
            val req = ImageRequest.Builder(ctx).data(url).crossfade(true).build()
            val clickMod = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).clickable { zoom.value = true }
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
            // When both the resolved address and `src` are null, tapping sets `zoom` but no dialog
            // opens.
            if (zoom.value && url != null) ZoomImageDialog(url) { zoom.value = false }
        }
        "code" -> CodeBlock(b.text.orEmpty(), b.lang.orEmpty())
        "table" -> TableBlock(b)
        "details" -> {
            // Each block starts collapsed. The state is remembered per composition position, so it
            // does not come from the block data.
            val open = remember { mutableStateOf(false) }
            val shape = RoundedCornerShape(8.dp)
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(shape)
                    .border(1.dp, C.line, shape)
            ) {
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
                    RichSpans(b.sum, bodyStyle(true))
                }
                // The child blocks are composed only while the section is open. They always render
                // in dense mode.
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
            // The row's `IntrinsicSize.Min` height lets this 3 dp bar stretch to the full height
            // of the quoted content.
            Box(Modifier.width(3.dp).fillMaxHeight().background(C.accent.copy(alpha = 0.6f)))
            // Nested content that takes its colour from `LocalContentColor` is drawn in `C.sub`.
            // Text with an explicit style colour keeps that colour.
            CompositionLocalProvider(LocalContentColor provides C.sub) {
                BbsBlocks(b.b, Modifier.padding(horizontal = 12.dp, vertical = 10.dp), true)
            }
        }
        "list" -> Column(verticalArrangement = Arrangement.spacedBy(if (dense) 4.dp else 6.dp)) {
            b.items?.forEachIndexed { i, item ->
                Row(verticalAlignment = Alignment.Top) {
                    // Ordered markers count up from `start`, which defaults to 1. With `start` 3,
                    // the items read "3.", "4.", and so on.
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
                    // The weight gives each item the width left after the marker and spacer, so
                    // long item text wraps instead of pushing the row wider.
                    BbsBlocks(item, Modifier.weight(1f), true)
                }
            }
        }
        "attach" -> AttachCard(b.name.orEmpty(), b.size.orEmpty()) { openAttachment(b, ctx, repo) }
        "embed" -> {
            // A null `src` makes `!!` throw inside `runCatching`, and so does a parse failure.
            // Either way the card shows an empty host.
            val host = runCatching { Uri.parse(b.src!!).host }.getOrNull().orEmpty()
            AttachCard("外部视频 / 网页", host, Icons.Outlined.OndemandVideo) {
                b.src?.let {
                    openExternal(ctx, if (it.startsWith("//")) "https:$it" else it)
                }
            }
        }
        "audio", "video" -> {
            // 帖子媒体：点击在 App 内播放（复用聊天的 VideoPlayerDialog）。
            val playing = remember { mutableStateOf(false) }
            // This resolves the address the same way as images: the repository first, then the raw
            // `src`.
            var playUrl: String? = null
            (repo?.abs(b.src) ?: b.src)?.let { playUrl = it }
            val isVideo = b.t == "video"
            val base = Modifier.fillMaxWidth()
            // Video keeps a 16:9 box, so a 360 dp width gives 202.5 dp of height. Audio uses a
            // fixed 64 dp bar.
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
                    if (!isVideo) {
                        Spacer(Modifier.width(10.dp))
                        Text("音频 · 点击播放", color = C.text, fontSize = 14.sp)
                    }
                }
            }
            // When the address is blank or null, tapping sets `playing` but nothing opens.
            if (playing.value && !playUrl.isNullOrBlank()) {
                // `playUrl` is assigned inside a lambda, which blocks smart casting. The null
                // check just above is what keeps this `!!` from throwing.
                val u = playUrl!!
                VideoPlayerDialog(Uri.parse(u), null, { openExternal(ctx, u) },
                    { playing.value = false })
            }
        }
        else -> RichSpans(b.s, bodyStyle(dense))   // 兜底：未知块按段落渲染
    }
}
