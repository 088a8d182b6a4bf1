package cn.belmedex.mtclab.ui.screens.notice

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.DoneAll
import androidx.compose.material.icons.outlined.MarkEmailRead
import androidx.compose.material.icons.outlined.MarkEmailUnread
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import cn.belmedex.mtclab.data.api.Notice
import cn.belmedex.mtclab.ui.components.LoadingSpinner
import cn.belmedex.mtclab.ui.theme.skin.LocalSkinTokens
import cn.belmedex.mtclab.ui.theme.skin.SkinCard
import cn.belmedex.mtclab.ui.viewmodel.NoticeViewModel
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/**
 * Notice list ("通知"): pages load as the end of the list comes near; tap opens a notice (marking it
 * read), swipe right toggles read / unread, swipe left deletes. There is no detail route: the tapped
 * notice opens in a dialog.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NoticeListScreen(
    onBack: () -> Unit,
    viewModel: NoticeViewModel = hiltViewModel(),
) {
    val uiState = viewModel.uiState.collectAsState()
    val ui = uiState.value
    val tk = LocalSkinTokens.current
    val selectedNotice = remember { mutableStateOf<Notice?>(null) }
    val listState = rememberLazyListState()

    // Near the end of a non-empty list (last 3 rows visible) the next page is requested; the first
    // page is the view model's own initial load.
    LaunchedEffect(listState, viewModel) {
        snapshotFlow {
            val info = listState.layoutInfo
            val last = info.visibleItemsInfo.lastOrNull()?.index ?: -1
            uiState.value.notices.isNotEmpty() && last >= info.totalItemsCount - 3
        }.distinctUntilChanged().collect(LoadMoreCollector(viewModel, uiState))
    }

    Scaffold(
        containerColor = Color.Transparent,
        topBar = {
            TopAppBar(
                title = { Text("通知", fontFamily = tk.headingFont) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") }
                },
                actions = {
                    IconButton(onClick = { viewModel.markAllAsRead() }, enabled = ui.notices.any { !it.isRead }) {
                        Icon(Icons.Outlined.DoneAll, "全部已读")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent),
            )
        },
    ) { pad ->
        Box(Modifier.fillMaxSize().padding(pad)) {
            val items = ui.notices
            LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxSize().testTag("notice_list"),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                ui.error?.let { err ->
                    item(key = "error") {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(err, color = MaterialTheme.colorScheme.error, modifier = Modifier.weight(1f))
                            TextButton(onClick = { viewModel.loadNotices(refresh = true) }) { Text("重试") }
                        }
                    }
                }
                val itemContent = NoticeItemContent(items, viewModel, selectedNotice)
                items(
                    count = items.size,
                    key = ItemKeyAt({ n: Notice -> n.id }, items),
                    contentType = ItemContentTypeAt(NullKeyLambda, items),
                ) { index -> itemContent(this, index) }
                if (ui.isLoadingMore) {
                    item(key = "more") {
                        Box(Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) {
                            LoadingSpinner(size = 24.dp)
                        }
                    }
                }
                if (!ui.isLoading && ui.error == null && items.isEmpty()) {
                    item(key = "empty") {
                        Text(
                            "暂无通知",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.fillMaxWidth().padding(top = 32.dp),
                        )
                    }
                }
            }
            if (ui.isLoading && items.isEmpty()) {
                LoadingSpinner(Modifier.align(Alignment.Center))
            }
        }
    }

    selectedNotice.value?.let { n ->
        AlertDialog(
            onDismissRequest = { selectedNotice.value = null },
            title = { Text(n.title) },
            text = {
                Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
                    Text(noticeTime(n.created), style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Spacer(Modifier.size(8.dp))
                    Text(n.content.orEmpty())
                }
            },
            confirmButton = { TextButton(onClick = { selectedNotice.value = null }) { Text("关闭") } },
        )
    }
}

/**
 * One notice card. Swiping from the end deletes it ([onDelete]); swiping from the start toggles it
 * read / unread ([onToggleRead]) and springs back; a tap opens it ([onSelect]).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun SwipeToDismissNoticeCard(
    notice: Notice,
    onDelete: () -> Unit,
    onToggleRead: () -> Unit,
    onSelect: () -> Unit,
) {
    val tk = LocalSkinTokens.current
    val cs = MaterialTheme.colorScheme
    val state = rememberSwipeToDismissBoxState()
    val scope = rememberCoroutineScope()
    SwipeToDismissBox(
        state = state,
        modifier = Modifier.testTag("notice_${notice.id}"),
        backgroundContent = {
            val toEnd = state.dismissDirection == SwipeToDismissBoxValue.StartToEnd
            Box(
                Modifier
                    .fillMaxSize()
                    .clip(RoundedCornerShape(tk.cardRadius))
                    .background(if (toEnd) cs.primaryContainer else cs.errorContainer)
                    .padding(horizontal = 20.dp),
                contentAlignment = if (toEnd) Alignment.CenterStart else Alignment.CenterEnd,
            ) {
                if (toEnd) {
                    Icon(
                        if (notice.isRead) Icons.Outlined.MarkEmailUnread else Icons.Outlined.MarkEmailRead,
                        if (notice.isRead) "标为未读" else "标为已读",
                        tint = cs.onPrimaryContainer,
                    )
                } else {
                    Icon(Icons.Outlined.Delete, "删除", tint = cs.onErrorContainer)
                }
            }
        },
        onDismiss = { value ->
            when (value) {
                SwipeToDismissBoxValue.EndToStart -> onDelete()
                SwipeToDismissBoxValue.StartToEnd -> onToggleRead()
                SwipeToDismissBoxValue.Settled -> {}
            }
            // The list drops a deleted notice once the server accepts it; otherwise the card
            // returns to its place.
            scope.launch { state.reset() }
        },
    ) {
        SkinCard(modifier = Modifier.fillMaxWidth(), onClick = onSelect) {
            Row(Modifier.padding(14.dp), verticalAlignment = Alignment.Top) {
                Box(
                    Modifier
                        .padding(top = 6.dp)
                        .size(8.dp)
                        .clip(CircleShape)
                        .background(if (notice.isRead) Color.Transparent else cs.error),
                )
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Text(
                        notice.title,
                        style = MaterialTheme.typography.bodyLarge,
                        fontWeight = if (notice.isRead) FontWeight.Normal else FontWeight.SemiBold,
                        maxLines = 2, overflow = TextOverflow.Ellipsis,
                    )
                    notice.content?.takeIf { it.isNotBlank() }?.let {
                        Text(
                            it, style = MaterialTheme.typography.bodySmall, color = cs.onSurfaceVariant,
                            maxLines = 2, overflow = TextOverflow.Ellipsis,
                        )
                    }
                    Text(
                        noticeTime(notice.created), style = MaterialTheme.typography.labelSmall,
                        color = cs.onSurfaceVariant, modifier = Modifier.padding(top = 4.dp),
                    )
                }
            }
        }
    }
}

/** "2024-05-01T08:30:00+08:00" → "2024-05-01 08:30". */
private fun noticeTime(iso: String): String = iso.take(16).replace('T', ' ')
