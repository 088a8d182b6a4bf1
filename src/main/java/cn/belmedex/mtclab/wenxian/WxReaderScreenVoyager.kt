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
