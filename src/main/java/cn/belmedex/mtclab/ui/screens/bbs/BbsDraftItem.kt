/*
 * Renders one saved draft as a card with three parts. A header row shows an optional help pill,
 * the category chip and the relative save time with its format label. Below it come the title and
 * an optional excerpt, then three action buttons. Delete only writes the draft id into confirmDel
 * and never removes the draft itself. Edit and publish pass control to nav and model.
 */
package cn.belmedex.mtclab.ui.screens.bbs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.belmedex.mtclab.bbs.BDraft
import cn.belmedex.mtclab.ui.viewmodel.BbsDraftsViewModel

@Composable
internal fun BbsDraftItem(
    draft: BDraft, colors: BbsColors, nav: BbsNav, model: BbsDraftsViewModel, confirmDel: MutableState<Int?>
) {
    Column(Modifier
        .padding(start = 14.dp, top = 12.dp, end = 6.dp, bottom = 4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Only drafts whose kind is exactly "help" get the pill, and its spacer keeps a gap
            // before the category chip.
            if (draft.kind == "help") {
                Pill("求助", colors.help, colors.helpSoft); Spacer(Modifier.width(6.dp))
            }
            // The weight(1f) spacer takes all leftover width, which pushes the time label to the
            // right edge.
            CategoryChip(draft.category); Spacer(Modifier.weight(1f))
            val fmt = draft.fmt
            // Any value other than "md" or "html" gets the rich-text label, so an unknown format
            // still shows something.
            val fmtLabel = when (fmt) {
                "md" -> "Markdown"; "html" -> "HTML"; else -> "富文本"
            }
            Text(
                "${relTime(draft.updated)}保存 · $fmtLabel", color = colors.faint, fontSize = 11.5.sp,
                modifier = Modifier.padding(end = 8.dp)
            )
        }
        Spacer(Modifier.height(6.dp))
        // A null or blank title falls back to a placeholder in the faint colour, so the card never
        // has an empty heading.
        Text(
            draft.title?.takeIf { it.isNotBlank() } ?: "（无标题草稿）",
            color = if (draft.title.isNullOrBlank()) colors.faint else colors.text, fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(end = 8.dp)
        )
        // When the excerpt is null or blank the whole line is skipped, and the buttons move up
        // under the title.
        if (!draft.excerpt.isNullOrBlank()) Text(
            draft.excerpt,
            color = colors.sub,
            fontSize = 13.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(top = 4.dp, end = 8.dp))
        Row(
            Modifier
                .fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            // Setting confirmDel to this draft's id only asks the caller to confirm, and the
            // delete happens elsewhere.
            TextButton({ confirmDel.value = draft.id }) { Text("删除", fontWeight = FontWeight.Medium) }
            TextButton({
                // Reopens the compose screen on this draft, with its own id and kind.
                OpenDraftAction(nav, draft).invoke()
            }) { Text("继续编辑", fontWeight = FontWeight.SemiBold) }
            // Publishes the draft, then opens the published post.
            TextButton({ PublishDraftAction(model, draft, nav).invoke() }) {
                Text(
                    "发布",
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}
