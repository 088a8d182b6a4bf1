package cn.belmedex.mtclab.ui.screens.bbs

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.belmedex.mtclab.ui.viewmodel.BbsComposeViewModel

// Adds the typed tag when the keyboard action fires, then clears the input.
private fun addTagFromInput(model: BbsComposeViewModel, state: MutableState<String>, scope: KeyboardActionScope) {
    // The tag text is read before the field is cleared; swapping these lines would pass the
    // cleared value to addTag.
    model.addTag(tagText(state))
    setTagText(state, "")
}

private fun previewBody(model: BbsComposeViewModel, state: MutableState<androidx.compose.ui.text.input.TextFieldValue>) {
    // Only the plain text is sent; the selection and composition held in TextFieldValue are
    // dropped.
    model.preview(state.value.text)
}

@Composable
private fun PreviewContent(
    colors: BbsColors,
    model: BbsComposeViewModel,
    state: State<BbsComposeState>
) {
    Column {
        Row(
            Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(horizontal = 4.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = { model.closePreview() }) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", tint = colors.blue)
            }
            Text("预览", color = colors.text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        }
        HorizontalDivider(color = colors.line)
        if (uiState(state).previewLoading) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        } else {
            // Padding comes after verticalScroll, so it sits inside the scrolling content rather
            // than around the viewport.
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(18.dp)) {
                // A blank or whitespace-only title still shows a placeholder heading.
                val title = uiState(state).title.ifBlank { "（无标题）" }
                Text(title, color = colors.text, fontSize = 22.sp, fontWeight = FontWeight.Bold, lineHeight = 31.sp)
                Spacer(Modifier.height(14.dp))
                BbsBlocks(uiState(state).preview)
            }
        }
    }
}

@Composable
private fun BottomAction(
    inPreview: Boolean,
    nav: BbsNav,
    model: BbsComposeViewModel,
    text: MutableState<TextFieldValue>,
    previewOpen: MutableState<Boolean>
) {
    if (inPreview) {
        // Leaving the preview clears the local flag before navigating back, so the compose screen
        // does not reopen in preview mode.
        TextButton(onClick = { setPreviewOpen(previewOpen, false); nav.back() }) { Text("返回编辑", maxLines = 1) }
    } else {
        // The preview flag is cleared before submitting, and navigation back happens only inside
        // the callback handed to submit, not straight after this click.
        TextButton(onClick = {
            setPreviewOpen(previewOpen, false)
            model.submit(bodyText(text).text, true) { nav.back() }
        }) { Text("发布") }
    }
}
