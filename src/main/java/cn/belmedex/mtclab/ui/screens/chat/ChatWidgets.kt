/*
 * Shared pieces for the chat screens: a skin-aware palette, short time and file-size formatters,
 * image or lettered avatars, a group avatar grid, selection and note widgets, an emoji set with a
 * recent list, a zoomable image dialog, and helpers that edit the message input. The composables
 * take their colours from wxColors, which reads LocalSkinTokens at the point of composition. The
 * input helpers write straight into MutableState holders passed in by the caller, so the caller
 * owns all input state. Recent emoji live in the chat_prefs SharedPreferences as one string joined
 * by a control character, rebuilt on every read and write.
 */
package cn.belmedex.mtclab.ui.screens.chat

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import cn.belmedex.mtclab.chat.ChatConv
import cn.belmedex.mtclab.chat.ChatMsg
import cn.belmedex.mtclab.chat.ChatRepository
import cn.belmedex.mtclab.chat.ChatUser
import cn.belmedex.mtclab.ui.theme.skin.LocalSkinTokens
import coil.compose.AsyncImage
import coil.request.ImageRequest
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** 聊天界面的配色：浅色/深色两套，气泡颜色跟随当前皮肤。 */
@Composable
fun wxColors(): WxColors {
    val tk = LocalSkinTokens.current
    // The dark flag of the current skin picks one of two fixed palettes. Only the four bubble
    // colours come from the skin tokens, so they follow the skin in both modes.
    return if (tk.dark) WxColors(
        bg = Color(0xFF111111), bar = Color(0xFF1E1E1E), listBg = Color(0xFF191919),
        pinnedBg = Color(0xFF262626), divider = Color(0xFF2E2E2E),
        mine = tk.bubbleMine, other = tk.bubbleOther,
        text = Color(0xFFE6E6E6), sub = Color(0xFF8C8C8C), time = Color(0xFF6E6E6E),
        inputBar = Color(0xFF1E1E1E), input = Color(0xFF2C2C2C),
        green = Color(0xFF07C160), red = Color(0xFFFA5151), onMine = tk.onBubbleMine,
        dialogBg = Color(0xFF111111), onOther = tk.onBubbleOther,
    ) else WxColors(
        bg = Color(0xFFEDEDED), bar = Color(0xFFF7F7F7), listBg = Color(0xFFFFFFFF),
        pinnedBg = Color(0xFFF3F3F3), divider = Color(0xFFE5E5E5),
        mine = tk.bubbleMine, other = tk.bubbleOther,
        text = Color(0xFF191919), sub = Color(0xFF888888), time = Color(0xFFB2B2B2),
        inputBar = Color(0xFFF7F7F7), input = Color(0xFFFFFFFF),
        green = Color(0xFF07C160), red = Color(0xFFFA5151), onMine = tk.onBubbleMine,
        dialogBg = Color(0xFFEDEDED), onOther = tk.onBubbleOther,
    )
}

/** 会话列表 / 搜索结果里的短时间：今天「HH:mm」，昨天「昨天」，今年「M月d日」，更早「yyyy/M/d」。 */
fun listTime(at: Long): String {
    // Zero or negative timestamps mean there is no time to show and give an empty string.
    if (at <= 0) return ""
    val then = Calendar.getInstance().apply { timeInMillis = at }
    val now = Calendar.getInstance()
    val sameYear = then.get(Calendar.YEAR) == now.get(Calendar.YEAR)
    // This uses the same year/day-of-year logic as chatTime. Any year other than the current one
    // goes to the yyyy/M/d form. A same-year time that is later than today gives a negative
    // difference and falls to the M月d日 form.
    val dayDiff = if (sameYear) now.get(Calendar.DAY_OF_YEAR) - then.get(Calendar.DAY_OF_YEAR) else -1
    return when {
        sameYear && dayDiff == 0 -> SimpleDateFormat("HH:mm", Locale.CHINA).format(Date(at))
        sameYear && dayDiff == 1 -> "昨天"
        sameYear -> SimpleDateFormat("M月d日", Locale.CHINA).format(Date(at))
        else -> SimpleDateFormat("yyyy/M/d", Locale.CHINA).format(Date(at))
    }
}

/** 文件大小的可读形式，如「1.2 MB」；null 为空串。 */
fun humanSize(n: Long?): String {
    // A null or negative size gives an empty string.
    if (n == null || n < 0) return ""
    return when {
        n < 1024 -> "$n B"
        // Binary units are used, for example 1536 bytes → 1536 / 1024.0 = 1.5 → "1.5 KB".
        // Locale.US keeps the decimal point a dot whatever the device locale is.
        n < 1024L * 1024 -> String.format(Locale.US, "%.1f KB", n / 1024.0)
        // Megabytes get one decimal place and gigabytes two, so 3 221 225 472 bytes → "3.00 GB".
        n < 1024L * 1024 * 1024 -> String.format(Locale.US, "%.1f MB", n / 1024.0 / 1024.0)
        else -> String.format(Locale.US, "%.2f GB", n / 1024.0 / 1024.0 / 1024.0)
    }
}

/**
 * The colour for a lettered avatar is chosen from this list by the hash of the label, so the same
 * name always gets the same colour.
 */
private val AVATAR_TINTS = listOf(0xFF5B8FF9, 0xFF61DDAA, 0xFFF6BD16, 0xFF7262FD, 0xFF78D3F8, 0xFF9661BC, 0xFFF6903D, 0xFF008685)

/** 用户头像：有头像图就显示图，否则显示名字末两字的色块。 */
@Composable
fun UserAvatar(repo: ChatRepository, user: ChatUser?, size: Dp, name: String? = user?.name, modifier: Modifier = Modifier) {
    // When the repository gives no url for the user, the code falls through to the lettered block
    // below.
    val url = repo.avatarUrl(user)
    val shape = RoundedCornerShape(size * 0.12f)
    if (url != null) {
        val ctx = LocalContext.current
        AsyncImage(
            model = ImageRequest.Builder(ctx).data(url).crossfade(true).build(),
            contentDescription = name, contentScale = ContentScale.Crop,
            modifier = modifier.size(size).clip(shape).background(Color(0xFFDDE2E6)),
        )
        return
    }
    // A null or blank name becomes "?", so an unknown user still gets a block with a label.
    val label = (name ?: "").ifBlank { "?" }
    // Masking with 0x7fffffff clears the sign bit, so a negative hashCode still gives an index
    // from 0 to 7.
    val tint = Color(AVATAR_TINTS[(label.hashCode() and 0x7fffffff) % AVATAR_TINTS.size])
    Box(modifier.size(size).clip(shape).background(tint), contentAlignment = Alignment.Center) {
        // Only the last two characters are drawn, for example "张三丰" → "三丰". The font size scales
        // with the avatar, so a 40.dp avatar gets 13.6.sp text.
        Text(label.takeLast(2), color = Color.White, fontSize = (size.value * 0.34f).sp, fontWeight = FontWeight.Medium, maxLines = 1)
    }
}

/** 会话头像：单聊为对方头像；群聊为前 4 位成员的小头像拼图。 */
@Composable
fun ConvAvatar(repo: ChatRepository, state: ChatRepository.State, conv: ChatConv, size: Dp) {
    // Any kind other than "group" is drawn as a one-to-one chat, using the peer's avatar and the
    // conversation title.
    if (conv.kind != "group") {
        UserAvatar(repo, state.users[conv.peer], size, state.title(conv))
        return
    }
    val c = wxColors()
    val shown = conv.members.take(4)
    // For a 48.dp avatar, each cell is (48 − 4) / 2 = 22.dp. The 4.dp takes up the 1.dp outer
    // padding on each side plus 0.5.dp around each of the two cells in a row.
    val cell = (size - 4.dp) / 2
    Box(Modifier.size(size).clip(RoundedCornerShape(size * 0.12f)).background(c.divider).padding(1.dp)) {
        Column {
            // Members are laid out in rows of two, so three members give a full top row and a
            // single avatar below it. Members past the fourth are not drawn.
            shown.chunked(2).forEach { line ->
                Row {
                    line.forEach { uid -> Box(Modifier.padding(0.5.dp)) { UserAvatar(repo, state.users[uid], cell, state.name(uid)) } }
                }
            }
        }
    }
}

/** 多选模式下消息左侧的圆形勾选标记；不可选的消息显示为淡色空圈。 */
@Composable
fun SelectDot(selected: Boolean, enabled: Boolean) {
    val c = wxColors()
    Box(Modifier.padding(start = 12.dp, end = 4.dp).size(24.dp), contentAlignment = Alignment.Center) {
        Icon(
            if (selected) Icons.Filled.CheckCircle else Icons.Outlined.Circle, null,
            Modifier.size(22.dp),
            tint = when { selected -> c.green; enabled -> c.sub; else -> c.sub.copy(alpha = 0.3f) },
        )
    }
}

/** 消息列表中间的灰色小字：时间分隔、系统消息、撤回提示。 */
@Composable
fun CenterNote(text: String) {
    val c = wxColors()
    Box(Modifier.fillMaxWidth().padding(horizontal = 40.dp, vertical = 8.dp), contentAlignment = Alignment.Center) {
        Text(text, color = c.time, fontSize = 12.sp, modifier = Modifier.clip(RoundedCornerShape(4.dp)).padding(horizontal = 6.dp, vertical = 2.dp))
    }
}

/** 表情面板的表情分组与「最近使用」，以及聊天的本地偏好。 */
object Emoji {
    /**
     * Each pair is a tab label and its emoji. The order of the list is the order of the tabs.
     */
    val GROUPS: List<Pair<String, List<String>>> = listOf(
        "笑脸" to listOf("😀", "😁", "😂", "🤣", "😃", "😄", "😅", "😆", "😉", "😊", "😋", "😎", "😍", "😘", "🥰", "😗",
            "🙂", "🤗", "🤩", "🤔", "🤨", "😐", "😑", "😶", "🙄", "😏", "😣", "😥", "😮", "🤐", "😯", "😪",
            "😫", "🥱", "😴", "😌", "😛", "😜", "😝", "🤤", "😒", "😓", "😔", "😕", "🙃", "🤑", "😲", "🙁",
            "😖", "😞", "😟", "😤", "😢", "😭", "😦", "😧", "😨", "😩", "🤯", "😬", "😰", "😱", "🥵", "🥶",
            "😳", "🤪", "😵", "😡", "😠", "🤬", "😷", "🤒", "🤕", "🤢", "🤮", "🤧", "😇", "🥳", "🤠", "🤓"),
        "手势" to listOf("👍", "👎", "👌", "✌️", "🤞", "🤟", "🤘", "🤙", "👈", "👉", "👆", "👇", "☝️", "✋", "🤚", "🖐",
            "🖖", "👋", "👏", "🙌", "👐", "🤲", "🙏", "✍️", "💪", "🤝"),
        "爱心" to listOf("❤️", "🧡", "💛", "💚", "💙", "💜", "🖤", "🤍", "🤎", "💔", "💕", "💞", "💓", "💗", "💖", "💘"),
        "物品" to listOf("🎉", "🎊", "🎁", "🎈", "🔥", "✨", "⭐", "🌟", "💯", "✅", "❌", "❓", "❗", "☕", "🍵", "🍺",
            "🍰", "🎂", "🌹", "🌈", "☀️", "🌙", "⚡", "💊", "🔬", "🧪", "🧬", "📚", "📝", "💻", "📱", "⏰"),
    )

    /** 聊天的本地偏好（最近表情、听筒模式等）。 */
    fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences("chat_prefs", Context.MODE_PRIVATE)

    /** 最近使用的表情，最新在前。 */
    fun recent(ctx: Context): List<String> =
        prefs(ctx).getString("emoji_recent", "").orEmpty().split('\u0001').filter { it.isNotEmpty() }

    /** 记一次使用：放到最前，最多留 16 个。 */
    fun use(ctx: Context, e: String) {
        // The used emoji goes first and any earlier copy is dropped, so there are no duplicates.
        // For example, [a, b, c] after using b becomes [b, a, c]. Anything past 16 entries is cut
        // off.
        val list = (listOf(e) + recent(ctx).filter { it != e }).take(16)
        // apply() writes the prefs asynchronously, but the in-memory prefs already hold the new
        // list, so a recent() call right after this sees it.
        prefs(ctx).edit().putString("emoji_recent", list.joinToString("\u0001")).apply()
    }
}

/** 看大图：双指缩放、放大后拖动，双击切换 1x/2.5x，单击关闭。 */
@Composable
fun ImageViewer(repo: ChatRepository, m: ChatMsg, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    val scale = remember { mutableStateOf(1f) }
    val ox = remember { mutableStateOf(0f) }
    val oy = remember { mutableStateOf(0f) }
    // Both gesture handlers get the same scale and offset states, and the graphicsLayer below
    // reads those states. Whatever a gesture writes shows up on the image.
    val transform = remember { ImageViewerTransformHandler(scale, ox, oy) }
    // The tap handler is rebuilt when onDismiss changes. The matching pointerInput(onDismiss) key
    // restarts its gesture loop so the new callback is used.
    val tap = remember(onDismiss) { ImageViewerTapHandler(scale, ox, oy, onDismiss) }
    // A local image still being sent has no server url yet; it is shown from its uri.
    val data: Any? = repo.fileUrl(m) ?: m.localUri
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(Color.Black)
            .pointerInput(Unit) { transform(this) }
            .pointerInput(onDismiss) { tap(this) },
            contentAlignment = Alignment.Center) {
            AsyncImage(
                model = ImageRequest.Builder(ctx).data(data)
                    .apply { repo.authToken()?.let { addHeader("Authorization", "Token $it") } }
                    .crossfade(true).build(),
                contentDescription = "图片", contentScale = ContentScale.Fit,
                modifier = Modifier.fillMaxSize().graphicsLayer {
                    // The transform is applied as a layer, so zoom and pan change how the image is
                    // drawn without changing its layout size.
                    scaleX = scale.value; scaleY = scale.value
                    translationX = ox.value; translationY = oy.value
                },
            )
        }
    }
}

/** 把输入框内容整体换成 [text]，光标放到末尾。 */
fun setInput(tfv: MutableState<TextFieldValue>, text: String) {
    // A collapsed TextRange at text.length puts the cursor after the last character with nothing
    // selected.
    tfv.value = TextFieldValue(text, TextRange(text.length))
}

/** 在光标处插入「@名字 」，记下被 @ 的 uid，切回文字输入并弹出键盘。 */
fun insertAt(
    focusRequester: FocusRequester,
    keyboard: SoftwareKeyboardController?,
    st: State<ChatRepository.State>,
    tfv: MutableState<TextFieldValue>,
    atIds: MutableState<Set<String>>,
    voiceMode: MutableState<Boolean>,
    uid: Int,
) {
    // A uid that isn't in the user map leaves the input and the mention set untouched.
    val name = st.value.users[uid]?.name ?: return
    val v = tfv.value
    val ins = "@$name "
    val s = v.selection.min.coerceIn(0, v.text.length)
    // The selection is clamped to the text, and the end is kept at or after the start, so the
    // substrings below stay in range. Any selected text is replaced. For example, "hi there" with
    // "there" selected (3..8) and name Li gives "hi @Li ", with the cursor at 3 + 4 = 7.
    val e = v.selection.max.coerceIn(s, v.text.length)
    tfv.value = TextFieldValue(v.text.substring(0, s) + ins + v.text.substring(e), TextRange(s + ins.length))
    // The uid is stored as a string in a Set, so mentioning the same person twice keeps one entry.
    atIds.value = atIds.value + uid.toString()
    voiceMode.value = false
    // requestFocus throws when the requester isn't attached to a focusable node. The failure is
    // swallowed so that the keyboard is still asked to show.
    runCatching { focusRequester.requestFocus() }
    keyboard?.show()
}

/** 当前的搜索类型筛选（image / video / file），null 为不过滤。 */
fun searchKindOf(kind: MutableState<String?>): String? = kind.value

fun setSearchKind(kind: MutableState<String?>, value: String?) { kind.value = value }
