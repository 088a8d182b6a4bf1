package cn.belmedex.mtclab.ui.screens.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import cn.belmedex.mtclab.chat.ChatMsg
import cn.belmedex.mtclab.chat.ChatRepository

@Composable
fun ConvSearchDialog(
    repository: ChatRepository,
    state: ChatRepository.State,
    conv: cn.belmedex.mtclab.chat.ChatConv,
    onDismiss: () -> Unit,
    onJump: (Int) -> Unit,
    onImage: (ChatMsg) -> Unit,
    onVideo: (ChatMsg) -> Unit,
) {
    val c = wxColors()
    val ctx = LocalContext.current
    // 搜索词做用户输入，初始就给成空串
    var searchText by remember { mutableStateOf("") }
    // 服务端查询词；为 null 时按输入框内容实时搜索
    var serverQuery by remember { mutableStateOf<String?>(null) }

    // Trimming makes whitespace-only input count as empty.
    val trimmed = searchText.trim()
    // While serverQuery is null the trimmed input goes to the search as typed; once a server query
    // is set this becomes an empty string, so only serverQuery drives the search.
    val displayQ = if (serverQuery == null) trimmed else ""
    val (pager, retry) = rememberServerSearch(repository, displayQ, conv.id, serverQuery)

    // Turning off the platform default width lets the content choose the dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // The field still shows the trimmed input. Tapping with text fixes it as serverQuery, and
        // tapping with blank text calls retry.
        convSearchContent(
            colors = c, onDismiss = onDismiss,
            displayQ = trimmed, pager = pager, retry = retry,
            onImage = onImage, onVideo = onVideo,
            ctx = ctx, repository = repository, state = state, onJump = onJump,
            searchText = searchText, onTextChange = { searchText = it },
            onTap = {
                if (trimmed.isNotEmpty()) serverQuery = trimmed else retry()
            },
        )
    }
}
