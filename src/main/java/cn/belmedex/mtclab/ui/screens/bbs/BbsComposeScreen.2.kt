package cn.belmedex.mtclab.ui.screens.bbs

import android.net.Uri
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.belmedex.mtclab.bbs.BTag
import cn.belmedex.mtclab.ui.viewmodel.BbsComposeViewModel
import kotlinx.coroutines.launch

@Composable
fun BbsComposeScreen(
    p: Params,
    nav: BbsNav,
    vm: BbsComposeViewModel = viewModel(),
) {
    val ui by vm.state.collectAsState()
    val scope = rememberCoroutineScope()

    var body by remember { mutableStateOf(TextFieldValue("")) }
    var essayMode by remember { mutableStateOf(false) }
    var showLinkDialog by remember { mutableStateOf(false) }
    var showExitConfirm by remember { mutableStateOf(false) }
    var title by remember { mutableStateOf("") }
    var tags by remember { mutableStateOf(emptyList<BTag>()) }
    var savedBody by remember { mutableStateOf("") }

    val editing = p is Params.Edit
    val dirty = body.text != savedBody

    // ---- 文本编辑工具 ----

    // Wraps the selection (or the placeholder when nothing is selected) in prefix/suffix.
    fun insert(prefix: String, suffix: String = "", placeholder: String = "") {
        val text = body.text
        // Both ends are clamped to the text length, and min/max are used because a selection made
        // backwards has start greater than end.
        val start = body.selection.min.coerceIn(0, text.length)
        val end = body.selection.max.coerceIn(0, text.length)
        // With no selection the placeholder is inserted instead. If that is also empty, only the
        // prefix and suffix go in.
        val selected = text.substring(start, end).ifEmpty { placeholder }
        val newText = text.substring(0, start) + prefix + selected + suffix + text.substring(end)
        // With nothing inserted between them, the caret sits just after the prefix. Otherwise the
        // inserted text is selected: "ab" with the caret at 2, prefix and suffix "**" and
        // placeholder "x" gives "ab**x**" with 4..5 selected.
        body = TextFieldValue(
            newText,
            if (selected.isEmpty()) TextRange(start + prefix.length)
            else TextRange(prefix.length + start, start + prefix.length + selected.length),
        )
    }

    // Inserts the prefix at the start of the line holding the cursor.
    fun linePrefix(prefix: String) {
        val text = body.text
        val pos = body.selection.min.coerceIn(0, text.length)
        // At position 0 the search starts at -1 and finds nothing, so lineStart is 0. For "a\nbc"
        // with the caret at 3, lineStart is 2.
        val lineStart = text.lastIndexOf('\n', pos - 1) + 1
        val newText = text.substring(0, lineStart) + prefix + text.substring(lineStart)
        // Both ends shift by the prefix length, keeping the selection's direction.
        body = TextFieldValue(
            newText,
            TextRange(body.selection.start + prefix.length, body.selection.end + prefix.length),
        )
    }

    // Inserts the text as its own paragraph, separated from the preceding text by a blank line.
    fun block(content: String) {
        val text = body.text
        val pos = body.selection.min.coerceIn(0, text.length)
        // Adds only as many newlines as needed for one blank line before the block. Text ending in
        // "x\n" at the caret gets one more "\n".
        val lead = when {
            pos == 0 -> ""
            text.substring(0, pos).endsWith("\n\n") -> ""
            text.substring(0, pos).endsWith("\n") -> "\n"
            else -> "\n\n"
        }
        // Any selected text is kept and ends up after the block.
        insert(lead + content + "\n\n")
    }

    fun uploadAndInsert(uri: Uri, label: String, accept: String) {
        scope.launch {
            // A null result inserts nothing. The block goes at the caret as it is when the upload
            // finishes.
            val inserted = vm.upload(uri, label, accept)
            if (inserted != null) {
                block(inserted)
            }
        }
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .padding(horizontal = 4.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = { if (dirty) showExitConfirm = true else nav.back() }) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回")
        }
        Row(
            modifier = Modifier
                .weight(1f)
                .horizontalScroll(rememberScrollState()),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Button(
                onClick = if (editing) {
                    {
                        // The text is captured now, so savedBody holds what was submitted even if
                        // editing continues.
                        val text = body.text
                        vm.submit(text, true) { savedBody = text }
                    }
                } else {
                    { vm.submit(body.text, false) }
                },
            ) {
                if (ui.saving) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        color = MaterialTheme.colorScheme.onPrimary,
                        strokeWidth = 2.dp,
                    )
                } else {
                    Text(if (editing) "保存" else "发布")
                }
            }
        }
    }
}
