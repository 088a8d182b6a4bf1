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
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.hilt.navigation.compose.hiltViewModel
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
        val model: WxReaderViewModel = hiltViewModel()
        // resId is the paper id; jumpToNoteId opens that note straight away.
        LaunchedEffect(resId) {
            resId.toIntOrNull()?.let { model.open(it) }
            model.loadNotes()
            jumpToNoteId?.let { model.mode = ReaderMode.Detail(it) }
        }
        val st by model.state.collectAsState()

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
                // An error shows only while no paper is loaded; a loaded paper counts as ready.
                val s = st
                when {
                    s.error != null && s.paper == null -> Centered {
                        ComposableSingletonsWxReaderScreenKt.lambda1012622232(s.error)
                    }

                    s.paper == null -> Centered {
                        CircularProgressIndicator()
                    }

                    else -> when (val m = model.mode) {
                        // With data ready, a null mode shows the home view. A Detail mode whose
                        // note id is not found renders nothing in the box.
                        null -> ReaderHome(model, s, navigator)
                        ReaderMode.Add -> NoteAdd(model, onBack = { model.toHome() })
                        is ReaderMode.Detail -> NoteDetail(
                            model,
                            model.noteById(m.noteId) ?: return@Box,
                            onBack = { model.toHome() },
                            onJump = { page ->
                                wxNavigator.navigate(resId, kinds, jump = page)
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
                            "用 ${pending.rev.note.updated.orEmpty().take(16).replace('T', ' ')} 的版本覆盖当前内容？（当前内容会先存为历史版本，可撤回）"
                    })
                },
            )
        }
    }
}

/** 打开阅读器并跳到某页；由承载 [WxReaderScreen] 类的一方提供。 */
fun interface WxNavigator {
    fun navigate(resId: String, kinds: List<String>, jump: Int)
}

val LocalWxNavigator = staticCompositionLocalOf<WxNavigator> { error("LocalWxNavigator not provided") }

/** 笔记目录：点一篇进入详情。 */
@Composable
private fun ReaderHome(model: WxReaderViewModel, s: WxReaderState, navigator: cafe.adriel.voyager.navigator.Navigator) {
    NoteDir(model, s, s.notes ?: emptyList()) { model.mode = ReaderMode.Detail(it) }
}

/** 新建一篇笔记，建好后进入它的详情。 */
@Composable
private fun NoteAdd(model: WxReaderViewModel, onBack: () -> Unit) {
    LaunchedEffect(Unit) {
        model.newNote("学习笔记 ${(model.state.value.notes?.size ?: 0) + 1}") { model.mode = ReaderMode.Detail(it.id) }
    }
    BackHandler(onBack = onBack)
    Centered { CircularProgressIndicator() }
}

/** [WxReaderScreen] 类的标题、返回图标与确认框文字。 */
internal object ComposableSingletonsWxReaderScreenKt {
    @Composable
    fun lambda1203006518() { Text("笔记") }

    @Composable
    fun lambda1112189089() { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") }

    @Composable
    fun lambda1012622232(message: String) { Text(message, Modifier.padding(24.dp), color = MaterialTheme.colorScheme.error) }

    @Composable
    fun lambda228411846() { Text("确定") }

    @Composable
    fun lambda2100215521() { Text("取消") }

    @Composable
    fun lambda1457718125(title: String) { Text(title) }

    @Composable
    fun lambda85141539(text: String) { Text(text) }
}
