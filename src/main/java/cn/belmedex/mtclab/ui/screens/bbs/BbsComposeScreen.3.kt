package cn.belmedex.mtclab.ui.screens.bbs

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material.icons.outlined.Checklist
import androidx.compose.material.icons.outlined.Code
import androidx.compose.material.icons.outlined.EmojiEmotions
import androidx.compose.material.icons.outlined.FormatBold
import androidx.compose.material.icons.outlined.FormatItalic
import androidx.compose.material.icons.outlined.FormatListBulleted
import androidx.compose.material.icons.outlined.FormatListNumbered
import androidx.compose.material.icons.outlined.FormatQuote
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.TableChart
import androidx.compose.material.icons.outlined.Title
import androidx.compose.material.icons.outlined.VideoLibrary
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import android.net.Uri

// Editor toolbar: upload indicator, attachment buttons, markup buttons and the emoji picker.
@Composable
private fun BbsEditorToolbar(
    colors: BbsColors,
    contentValue: MutableState<TextFieldValue>,
    composeState: State<BbsComposeState>,
    pickImage: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    pickVideo: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    pickFile: ManagedActivityResultLauncher<String, Uri?>,
    showEmoji: MutableState<Boolean>,
) {
    // Navigation-bar and IME padding keep the toolbar above the system bar and the on-screen
    // keyboard while typing.
    Column(
        modifier = Modifier
            .navigationBarsPadding()
            .imePadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        HorizontalDivider(color = colors.line)
        // The progress row exists only while an upload is in progress (uploading is non-null), and
        // its value is interpolated into the label.
        composeState.value.uploading?.let { up ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(colors.accentSoft)
                    .padding(horizontal = 14.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                androidx.compose.material3.CircularProgressIndicator(
                    modifier = Modifier.size(14.dp),
                    strokeWidth = 2.dp,
                )
                Spacer(Modifier.width(8.dp))
                Text("正在上传$up…", color = colors.accent, fontSize = 12.5.sp)
            }
        }
        // Horizontal scroll lets the buttons that do not fit on a narrow screen be scrolled into
        // view instead of being clipped.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ToolBtn(Icons.Outlined.Image, "图片") {
                pickImage.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            }
            ToolBtn(Icons.Outlined.VideoLibrary, "视频") {
                pickVideo.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.VideoOnly))
            }
            ToolBtn(Icons.Outlined.AttachFile, "附件") { pickFile.launch("*/*") }
            ToolBtn(Icons.Outlined.EmojiEmotions, "表情", showEmoji.value) {
                // The same button both opens and closes the emoji grid.
                showEmoji.value = !showEmoji.value
            }
            VerticalDivider(modifier = Modifier
                .height(20.dp)
                .padding(horizontal = 4.dp), color = colors.line)
            // Heading, list, numbered-list, quote and to-do buttons all add a Markdown line prefix
            // rather than wrapping the selection.
            ToolBtn(Icons.Outlined.Title, "标题") { linePrefix(contentValue, "## ") }
            ToolBtn(Icons.Outlined.FormatBold, "粗体") { insert(contentValue, "**", "**", "粗体") }
            ToolBtn(Icons.Outlined.FormatItalic, "斜体") { insert(contentValue, "*", "*", "斜体") }
            ToolBtn(Icons.Outlined.FormatListBulleted, "列表") { linePrefix(contentValue, "- ") }
            ToolBtn(Icons.Outlined.FormatListNumbered, "编号") { linePrefix(contentValue, "1. ") }
            ToolBtn(Icons.Outlined.FormatQuote, "引用") { linePrefix(contentValue, "> ") }
            ToolBtn(Icons.Outlined.Code, "代码") {
                // No selection: insert a fenced block; otherwise wrap the selection inline.
                if (contentValue.value.selection.collapsed) block(contentValue, "```\n代码\n```")
                else insert(contentValue, "`", "`")
            }
            ToolBtn(Icons.Outlined.Link, "链接") { insert(contentValue, "[", "](https://)", "链接文字") }
            ToolBtn(Icons.Outlined.TableChart, "表格") {
                // The second row of dashes is what makes Markdown read this as a table, and its
                // cell count has to match the header's two columns.
                block(contentValue, "| 列 1 | 列 2 |\n| --- | --- |\n| 内容 | 内容 |")
            }
            // "- [ ] " is the task-list form of a bullet, an unchecked to-do item.
            ToolBtn(Icons.Outlined.Checklist, "待办") { linePrefix(contentValue, "- [ ] ") }
        }
        // The grid is composed only while toggled on, and each picked emoji goes through insert
        // with just the emoji text.
        if (showEmoji.value) {
            EmojiGrid { emoji -> insert(contentValue, emoji) }
        }
    }
}
