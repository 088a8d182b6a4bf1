package cn.belmedex.mtclab.wenxian

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.OffsetDateTime

@Composable
private fun NoteDir(model: WxReaderViewModel, state: WxReaderState, list: List<WxNote>, onOpen: (Int) -> Unit) {
    // The query survives configuration changes, while showFilter is plain remember and resets.
    var filter by rememberSaveable { mutableStateOf("") }
    var showFilter by remember { mutableStateOf(false) }
    // 按更新时间倒序；无法解析的时间视为最早
    val sorted = list.sortedByDescending { runCatching { OffsetDateTime.parse(it.updated).toInstant() }.getOrNull() ?: Instant.EPOCH }
    // A blank filter shows everything. Otherwise the trimmed query is matched case-insensitively
    // against title, plain body and author joined by spaces, so a query can also match across a
    // field boundary.
    val filtered = if (filter.isBlank()) sorted else sorted.filter { (it.title + " " + plain(it.body) + " " + (it.author ?: "")).contains(filter.trim(), ignoreCase = true) }
    LazyColumn(contentPadding = PaddingValues(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The header gets the full list, not the filtered one.
        item { noteDirHeader(list, model, onOpen, state, showFilter, onToggleFilter = { showFilter = !showFilter }) }
        // 生成新笔记 loading
        state.genNote?.let { g -> item { Row(verticalAlignment = Alignment.CenterVertically) { CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp); Spacer(Modifier.width(8.dp)); Text(g, fontSize = 13.sp) } } }
        // 笔记多于 5 条时提供搜索框
        if (list.size > 5) {
            // The search box appears only for more than 5 notes.
            item { OutlinedTextField(filter, { filter = it }, Modifier.fillMaxWidth(), placeholder = { Text("🔍 搜索笔记标题 / 作者 / 正文") }, leadingIcon = { Text("🔍", fontSize = 18.sp) }, singleLine = true) }
        }
        // An empty book and an empty search result get different messages.
        if (list.isEmpty()) item { Column(Modifier.padding(28.dp)) { Text("📓", fontSize = 36.sp); Text("这本书还没有笔记。\n在「原文」里选中文字 → 气泡「写笔记」，或回到阅读器 AI 面板用「生成笔记」。", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp) } }
        else if (filtered.isEmpty()) item { Column(Modifier.padding(28.dp)) { Text("🔍", fontSize = 30.sp); Text("没有匹配的笔记。", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp) } }
        // Keys are note ids, so ids must be unique within the list or LazyColumn throws. The
        // footer keeps only the first 10 characters of updated, the date part of an ISO-8601
        // timestamp.
        items(filtered, key = { it.id }) { note -> ClickCard(onOpen, note.paraId?.let { it.toInt() }) { Text(note.title, fontSize = 14.5.sp, maxLines = 2, overflow = TextOverflow.Ellipsis); Spacer(Modifier.height(6.dp)); Text(plain(note.body).replace("\n", " "), fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 2, overflow = TextOverflow.Ellipsis); Spacer(Modifier.height(6.dp)); Text((note.author ?: "") + "  ·  " + note.updated.take(10), fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
    }
}
