/*
 * The post detail screen uses these shared pieces: reaction chips, an emoji grid, a small text
 * action and a report dialog, plus plain functions that build reply HTML, flatten blocks to text,
 * finish an @-mention and open the system share sheet. The mention flow runs in two steps.
 * pickMention replaces the "@keyword" typed before the cursor and records name → user id in a map.
 * buildReplyHtml later reads that same map to turn each "@name" in the text into a user link.
 * blocksText supplies the quote excerpt in buildReplyHtml and the plain text used when a reply is
 * edited.
 */
package cn.belmedex.mtclab.ui.screens.bbs

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.AddReaction
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.EmojiEmotions
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.Send
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import cn.belmedex.mtclab.bbs.BBlock
import cn.belmedex.mtclab.bbs.BPost
import cn.belmedex.mtclab.bbs.BReaction
import cn.belmedex.mtclab.bbs.BReply
import cn.belmedex.mtclab.bbs.BUser
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 表情回应与编辑器表情面板的默认表情（服务端 meta.reactions 为空时用）。 */
internal val DEFAULT_EMOJIS = listOf(
    "👍", "❤️", "😄", "🎉", "😮", "😢", "🙏", "👀", "🚀", "🤔", "👏", "💯", "🔥", "✅", "😂", "😅",
)

/** 表情回应一行：已回应的高亮，点一下切换；末尾「+」选更多。 */
@Composable
internal fun ReactionsRow(reactions: List<BReaction>?, mine: List<String>?, onToggle: (String) -> Unit, onMore: () -> Unit) {
    val c = bbsColors()
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Entries whose n is 0 or less are dropped, and a chip is highlighted when its e appears
        // in mine. A null reactions or mine list counts as empty, so the row then shows only the
        // add icon.
        reactions.orEmpty().filter { it.n > 0 }.forEach { r ->
            val on = mine.orEmpty().contains(r.e)
            Text(
                "${r.e} ${r.n}", fontSize = 13.sp, color = if (on) c.accent else c.sub,
                modifier = Modifier.clip(RoundedCornerShape(14.dp)).background(if (on) c.accentSoft else c.chip)
                    .clickable { onToggle(r.e) }.padding(horizontal = 9.dp, vertical = 4.dp),
            )
        }
        // The add icon is placed after every chip, so it is present even with no reactions. It
        // calls onMore, never onToggle.
        Icon(Icons.Outlined.AddReaction, "表情回应", tint = c.faint,
            modifier = Modifier.clip(RoundedCornerShape(14.dp)).clickable(onClick = onMore).padding(4.dp).size(18.dp))
    }
}

/**
 * Clip comes before clickable, so the ripple stays inside the 6dp rounded shape. Padding comes
 * after clickable, so the padded area is part of the touch target.
 */
@Composable
internal fun SmallAction(label: String, onClick: () -> Unit) {
    val c = bbsColors()
    Text(label, color = c.sub, fontSize = 12.5.sp,
        modifier = Modifier.clip(RoundedCornerShape(6.dp)).clickable(onClick = onClick).padding(horizontal = 8.dp, vertical = 6.dp))
}

/** 表情面板：点一个即回调。 */
@Composable
internal fun EmojiGrid(emojis: List<String> = DEFAULT_EMOJIS, onPick: (String) -> Unit) {
    // Height is capped at 220dp and the grid scrolls vertically inside that cap. Each emoji sits
    // in a 44dp square cell.
    FlowRow(
        Modifier.fillMaxWidth().heightIn(max = 220.dp).verticalScroll(rememberScrollState()).padding(8.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        emojis.forEach { e ->
            Box(Modifier.size(44.dp).clip(RoundedCornerShape(8.dp)).clickable { onPick(e) }, contentAlignment = Alignment.Center) {
                Text(e, fontSize = 24.sp)
            }
        }
    }
}

/** 举报：选原因（meta.reasons）+ 补充说明。 */
@Composable
internal fun ReportDialog(reasons: List<Pair<String, String>>, onDismiss: () -> Unit, onSubmit: (String, String) -> Unit) {
    // The choice starts on the first reason's key, or "other" when reasons is empty. Because
    // remember has no key, a later change to reasons does not reset the current choice.
    var reason by remember { mutableStateOf(reasons.firstOrNull()?.first ?: "other") }
    var detail by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("举报") },
        text = {
            Column {
                // The row and its radio button both set the same key, so tapping either one
                // selects that reason.
                reasons.forEach { (k, name) ->
                    Row(Modifier.fillMaxWidth().selectable(reason == k, onClick = { reason = k }),
                        verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(reason == k, onClick = { reason = k })
                        Text(name)
                    }
                }
                // The detail may be left empty. It is trimmed only when passed to onSubmit.
                OutlinedTextField(detail, { detail = it }, label = { Text("补充说明（选填）") },
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp))
            }
        },
        confirmButton = { TextButton(onClick = { onSubmit(reason, detail.trim()) }) { Text("提交") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}

/** 选中一个 @ 候选：把光标前的「@关键词」换成「@名字 」，记下名字 → 用户 id，清空候选。 */
internal fun pickMention(
    mentions: SnapshotStateMap<String, Int>,
    text: MutableState<TextFieldValue>,
    candidates: MutableState<List<BUser>>,
    u: BUser,
) {
    // A user with no non-blank name is ignored, and text, mentions and candidates stay unchanged.
    val name = u.name?.takeIf { it.isNotBlank() } ?: return
    val v = text.value
    // selection.min is the cursor, or the start of a selected range. Coercing keeps substring in
    // bounds if the selection lies past the text.
    val cursor = v.selection.min.coerceIn(0, v.text.length)
    val before = v.text.substring(0, cursor)
    // Only text before the cursor is searched, so the nearest @ to its left is the one replaced.
    // With no @ there, nothing changes.
    val at = before.lastIndexOf('@')
    if (at < 0) return
    val insert = "@$name "
    // Example: "hi @al there" with the cursor at 6 and name "alice" gives before "hi @al" and at
    // 3. The new text is "hi @alice  there", and the cursor lands at 3 + 7 = 10, just after the
    // inserted space.
    val newText = before.substring(0, at) + insert + v.text.substring(cursor)
    text.value = TextFieldValue(newText, TextRange(at + insert.length))
    // Picking the same name again overwrites its id. buildReplyHtml reads this map to decide which
    // "@name" strings become links.
    mentions[name] = u.id
    candidates.value = emptyList()
}

/** 回复正文转 HTML：逐行成段（转义），@提及成用户链接，图片另起一段，引用放在最前。 */
internal fun buildReplyHtml(text: String, mentions: Map<String, Int>, images: List<String>, quote: BReply?): String {
    // & is replaced first so the entities produced by the later replacements are not escaped a
    // second time.
    fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
    val sb = StringBuilder()
    if (quote != null) {
        // The quote's block text is cut to 120 characters before escaping. The blockquote always
        // comes before every paragraph.
        sb.append("<blockquote><p>@").append(esc(quote.author?.name.orEmpty())).append(" #").append(quote.floor)
            .append("：").append(esc(blocksText(quote.blocks).take(120))).append("</p></blockquote>")
    }
    // Keys are escaped so they compare against the already-escaped line text. If two names escape
    // to the same string, only the last id is kept.
    val byEsc = mentions.entries.associate { esc(it.key) to it.value }
    // Longer names are tried first. With "al" and "alice", "@alice" links to alice instead of
    // linking "@al" and leaving "ice". The lookahead rejects a match followed by a letter, digit
    // or underscore, so "@alice2" does not match "alice". With an empty map there is no regex and
    // lines stay plain escaped text.
    val mentionRe = byEsc.keys.sortedByDescending { it.length }.takeIf { it.isNotEmpty() }
        ?.let { ks -> Regex("@(" + ks.joinToString("|") { Regex.escape(it) } + ")(?![A-Za-z0-9_])") }
    // Each line has its trailing space trimmed and becomes its own paragraph. Blank lines are
    // dropped, so "a\n\n b" gives <p>a</p><p> b</p>, keeping the leading space.
    text.lines().map { it.trimEnd() }.filter { it.isNotEmpty() }.forEach { line ->
        var p = esc(line)
        // The captured group is always one of byEsc's keys, so getValue finds it. The link text
        // keeps the full "@name".
        p = mentionRe?.replace(p) { m ->
            val uid = byEsc.getValue(m.groupValues[1])
            "<a class=\"mention\" data-uid=\"$uid\" href=\"/bbs/u/$uid/\">${m.value}</a>"
        } ?: p
        sb.append("<p>").append(p).append("</p>")
    }
    // Images follow all text, one per paragraph, with each URL escaped for the src attribute.
    images.forEach { sb.append("<p><img src=\"").append(esc(it)).append("\"></p>") }
    return sb.toString()
}

/** 块的纯文本（编辑回复、引用摘录用）。 */
internal fun blocksText(blocks: List<BBlock>?): String = blocks.orEmpty().joinToString("\n") { b ->
    listOfNotNull(
        b.s?.joinToString("") { it.x },
        b.text,
        b.b?.let { blocksText(it) },
        b.items?.joinToString("\n") { blocksText(it) },
    ).filter { it.isNotEmpty() }.joinToString("\n")
}.trim()

/** 系统分享帖子链接。 */
internal fun sharePost(ctx: android.content.Context, post: BPost, url: String?) {
    // When url is null only the title is shared. Otherwise the title and url are shared on
    // separate lines.
    val send = Intent(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, post.title + (url?.let { "\n$it" } ?: ""))
    // NEW_TASK allows starting from a context that is not an activity. runCatching discards any
    // failure to start the chooser, so the user is told nothing.
    runCatching { ctx.startActivity(Intent.createChooser(send, "分享").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
}
