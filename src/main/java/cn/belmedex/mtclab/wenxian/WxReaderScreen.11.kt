package cn.belmedex.mtclab.wenxian

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import java.time.OffsetDateTime
import java.time.ZoneId

// 注解目录 → 注解详情
@Composable
private fun NotesPanel(model: WxReaderViewModel, s: WxReaderState, openId: Int?, setOpen: (Int?) -> Unit, onJump: (Int?) -> Unit) {
    LaunchedEffect(Unit) { model.loadNotes() } // 每次打开重拉
    val notes = s.notes
    val cur = notes?.firstOrNull { it.id == openId }
    when {
        notes == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) { CircularProgressIndicator(Modifier.align(Alignment.Center)) }
        cur == null -> NoteDir(model, s, notes) { setOpen(it) }
        else -> NoteDetail(model, cur, { setOpen(null) }, onJump)
    }
}

// —— markdown → 纯文本：剥围栏、图（保留 [图] 占位）、链（保留文字）、公式、标记符。
internal fun plain(md: String?): String {
    var t = md ?: ""
    t = Regex("```[\\s\\S]*?```").replace(t, " ")
    t = Regex("!\\[[^\\]]*]\\([^)]*\\)").replace(t, "[图]")
    t = Regex("\\[([^\\]]*)]\\([^)]*\\)").replace(t, "$1")
    t = Regex("\\$\\$[\\s\\S]*?\\$\\$").replace(t, "[公式]")
    t = Regex("\\$[^$\\n]+\\$").replace(t, "[公式]")
    t = Regex("[#>*_`|~-]+").replace(t, " ")
    return Regex("\\s+").replace(t, " ").trim()
}

// ——相对时间（"N 分钟/小时/天前"；≥30 天落日期；无法解析返回空串）
internal fun ago(iso: String): String {
    val i = runCatching { OffsetDateTime.parse(iso).toInstant() }.getOrNull() ?: return ""
    val d = (System.currentTimeMillis() - i.toEpochMilli()) / 1000
    return when {
        d < 60 -> "刚刚"
        d < 3600 -> "${d / 60} 分钟前"
        d < 86400 -> "${d / 3600} 小时前"
        d < 86400 * 30 -> "${d / 86400} 天前"
        else -> i.atZone(ZoneId.systemDefault()).toLocalDate().toString()
    }
}
