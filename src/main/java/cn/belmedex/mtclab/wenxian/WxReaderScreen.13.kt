package cn.belmedex.mtclab.wenxian

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import cn.belmedex.mtclab.ui.components.MarkdownText
import kotlinx.coroutines.delay

class WxReaderScreen(
    private val resId: String,
    private val kinds: List<String>,
    private val jumpToNoteId: Int?,
) : Screen {

    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        val wxNavigator = LocalWxNavigator.current
        val model = rememberScreenModel { WxReaderViewModel(resId, kinds, jumpToNoteId) }

        // The top-bar back button pops this screen only when model.onBack() returns false, so the
        // model gets the first chance to handle it.
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { ComposableSingletonsWxReaderScreenKt.lambda1203006518() },
                    navigationIcon = {
                        IconButton(onClick = { if (!model.onBack()) navigator.pop() }) {
                            ComposableSingletonsWxReaderScreenKt.lambda1112189089()
                        }
                    },
                )
            },
        ) { padding ->
            Box(modifier = Modifier.fillMaxSize().padding(padding)) {
                when (val s = model.state) {
                    WxReaderState.Loading -> Centered {
                        CircularProgressIndicator()
                    }

                    is WxReaderState.Error -> Centered {
                        ComposableSingletonsWxReaderScreenKt.lambda1012622232(s.message)
                    }

                    is WxReaderState.Ready -> when (val m = model.mode) {
                        // With data ready, a null mode shows the home view. A Detail mode whose
                        // note id is not found renders nothing in the box.
                        null -> ReaderHome(model, s, navigator)
                        ReaderMode.Add -> NoteAdd(model, onBack = { model.toHome() })
                        is ReaderMode.Detail -> NoteDetail(
                            model,
                            model.noteById(m.noteId) ?: return@Box,
                            onBack = { model.toHome() },
                            onJump = { page ->
                                wxNavigator.navigate(s.res.resId, s.kinds, jump = page)
                            },
                        )
                    }
                }
            }
        }

        // Both confirm branches clear the confirm state afterwards. Dismissing or cancelling
        // clears it without acting. The restore prompt shows the revision's updatedAt cut to its
        // first 16 characters, with 'T' replaced by a space.
        model.confirm?.let { pending ->
            AlertDialog(
                onDismissRequest = { model.confirm = null },
                confirmButton = {
                    TextButton(onClick = {
                        when (pending) {
                            is WxConfirm.Delete -> {
                                // After deleting, the mode returns to home so Detail does not look
                                // up the removed note.
                                model.deleteNote(pending.id)
                                model.toHome()
                            }
                            is WxConfirm.RestoreVersion ->
                                model.restoreRevision(pending.noteId, pending.rev)
                        }
                        model.confirm = null
                    }) { ComposableSingletonsWxReaderScreenKt.lambda228411846() }
                },
                dismissButton = {
                    TextButton(onClick = { model.confirm = null }) {
                        ComposableSingletonsWxReaderScreenKt.lambda2100215521()
                    }
                },
                title = {
                    ComposableSingletonsWxReaderScreenKt.lambda1457718125(when (pending) {
                        is WxConfirm.Delete -> "删除笔记"
                        is WxConfirm.RestoreVersion -> "恢复历史版本"
                    })
                },
                text = {
                    ComposableSingletonsWxReaderScreenKt.lambda85141539(when (pending) {
                        is WxConfirm.Delete -> "删除「${pending.title}」？历史版本也会一起删除。"
                        is WxConfirm.RestoreVersion ->
                            "用 ${pending.rev.note.updatedAt.take(16).replace('T', ' ')} 的版本覆盖当前内容？（当前内容会先存为历史版本，可撤回）"
                    })
                },
            )
        }
    }
}

/** 笔记详情：停手 1.2s 或退出时自动保存 */
@Composable
private fun NoteDetail(
    model: WxReaderViewModel,
    note: WxNote,
    onBack: () -> Unit,
    onJump: (Int) -> Unit,
) {
    val readOnly = note.mine == false
    // These states are keyed on note.id. Opening another note resets the drafts, but a fresh
    // WxNote with the same id keeps the local edits.
    var body by remember(note.id) { mutableStateOf(note.body ?: "") }
    var title by remember(note.id) { mutableStateOf(note.title ?: "") }
    // Only your own notes can start in edit mode, and only when their body is empty or blank.
    // Read-only notes never edit.
    var editing by remember(note.id) { mutableStateOf(!readOnly && note.body.isNullOrBlank()) }

    // 最近一次保存的（正文, 标题）
    var saved by remember(note.id) { mutableStateOf((note.body ?: "") to (note.title ?: "")) }
    // This state is not keyed on note.id, unlike the drafts above.
    var showDelete by remember { mutableStateOf(false) }

    // Nothing is saved for read-only notes or while the title is blank. Comparing against the last
    // saved (body, title) pair means the debounce, Back and system back never save the same
    // content twice.
    fun flush() {
        if (readOnly || title.isBlank()) return
        val current = body to title
        if (current == saved) return
        model.saveNoteBody(note.id, body, title)
        saved = current
    }

    // 防抖：输入停止 1.2 秒后自动保存
    LaunchedEffect(body, title) {
        // Each change to body or title restarts this effect and cancels the pending delay. A save
        // runs only 1200 ms after the last keystroke.
        delay(1200)
        flush()
    }
    // System back saves pending edits before leaving, the same as the Back button.
    BackHandler {
        flush()
        onBack()
    }

    val uriHandler = LocalUriHandler.current
    val linkHandler = remember(uriHandler) {
        object : UriHandler {
            override fun openUri(uri: String) {
                // Page links like "wxpage:12" call onJump(12). A non-numeric suffix is ignored and
                // never reaches the system handler.
                if (uri.startsWith("wxpage:")) {
                    uri.removePrefix("wxpage:").toIntOrNull()?.let(onJump)
                    return
                }
                // Every other scheme goes to the outer handler.
                uriHandler.openUri(uri)
            }
        }
    }

    Column(Modifier.fillMaxSize().padding(horizontal = 14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(
                onClick = {
                    // 退出：未保存就存再走
                    flush()
                    onBack()
                },
                contentPadding = PaddingValues(start = 0.dp, end = 8.dp),
            ) { Text("返回") }
            Spacer(Modifier.weight(1f))
            if (!readOnly) {
                SingleChoiceSegmentedButtonRowCompat(
                    selected = editing,
                    onChange = { editing = it },
                )
                // This state lives inside the !readOnly branch, so it exists only while that
                // branch is composed.
                var menuExpanded by remember { mutableStateOf(false) }
                Box {
                    IconButton(onClick = { menuExpanded = true }) {
                        Icon(Icons.Default.MoreVert, contentDescription = null)
                    }
                    DropdownMenu(expanded = menuExpanded, onDismissRequest = { menuExpanded = false }) {
                        DropdownMenuItem(
                            text = { Text("删除") },
                            onClick = { menuExpanded = false; showDelete = true },
                        )
                    }
                }
            }
        }
        if (readOnly) Text(
            "${note.author.orEmpty()} 的笔记（只读）",
            fontSize = 12.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        // A blank title here blocks every save until it is filled in.
        OutlinedTextField(
            value = title, onValueChange = { title = it },
            modifier = Modifier.fillMaxWidth(),
            readOnly = readOnly,
            textStyle = MaterialTheme.typography.titleMedium,
            singleLine = true,
        )
        Spacer(Modifier.height(8.dp))

        if (editing) {
            OutlinedTextField(
                value = body, onValueChange = { body = it },
                modifier = Modifier.fillMaxWidth().weight(1f).imePadding(),
                placeholder = { Text("写点什么…") },
            )
        } else {
            // Markdown links inside this block go through linkHandler, so wxpage: links turn into
            // in-app jumps.
            CompositionLocalProvider(LocalUriHandler provides linkHandler) {
                Column(
                    Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(bottom = 24.dp),
                ) {
                    // Page markers such as "【p.12】" or "【p 12】" become "[p.12](wxpage:12)". The
                    // "." and the whitespace are optional.
                    if (body.isBlank()) Text("（空）", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    else MarkdownText(text = body.replace(Regex("【p\\.?\\s*(\\d+)】")) { m ->
                        "[p.${m.groupValues[1]}](wxpage:${m.groupValues[1]})"
                    })
                }
            }
        }
    }

    // Deleting from this menu does not call flush, so unsaved edits are dropped along with the
    // note.
    if (showDelete) {
        AlertDialog(
            onDismissRequest = { showDelete = false },
            confirmButton = {
                TextButton(onClick = {
                    model.deleteNote(note.id)
                    showDelete = false
                    onBack()
                }) { Text("删除") }
            },
            dismissButton = { TextButton(onClick = { showDelete = false }) { Text("取消") } },
            title = { Text("删除笔记") },
            text = { Text("删除「$title」？历史版本也会一起删除。") },
        )
    }
}
