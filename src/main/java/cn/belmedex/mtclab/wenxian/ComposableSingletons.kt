/*
 * Holds ready-made composable lambdas that each draw one fixed icon, label or small icon-and-label
 * group, for use as slot content such as button bodies, titles, placeholders and list items. Each
 * is a val on a single object, so every call site reuses the same lambda instance rather than
 * building a new one. The receiver type decides which slot a lambda fits. RowScope lambdas go into
 * row-based content like button bodies, LazyItemScope lambdas into lazy list items, the BoxScope
 * one into a box-scoped slot, and plain ones anywhere a no-receiver composable is expected. No
 * state is shared, and colors are read from MaterialTheme during composition, so they follow
 * whatever theme is active.
 */
package cn.belmedex.mtclab.wenxian

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.FormatListBulleted
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.DeleteSweep
import androidx.compose.material.icons.outlined.EditNote
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.ViewAgenda
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Stateless composable lambdas shared by the reader screen.
internal object ComposableSingletons {
    /**
     * Carries a content description so accessibility services can announce the button that hosts
     * this icon.
     */
    val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回文库")
    }

    val aiIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.AutoAwesome, "AI 助手")
    }

    /**
     * The BoxScope receiver means this lambda can only be passed where the slot expects box-scoped
     * content.
     */
    val listIcon: @Composable BoxScope.() -> Unit = {
        Icon(Icons.AutoMirrored.Outlined.FormatListBulleted, "批注")
    }

    val noteIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.EditNote, "笔记")
    }

    val moreIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.MoreVert, "更多")
    }

    /**
     * Renders the same text as paperInfoTitle, but the two are separate instances, so editing one
     * leaves the other unchanged.
     */
    val paperInfoText: @Composable () -> Unit = {
        Text("论文信息")
    }

    val jumpToPageText: @Composable () -> Unit = {
        Text("跳到页码")
    }

    val fitWidthText: @Composable () -> Unit = {
        Text("适合宽度")
    }

    /**
     * The RowScope receiver matches Material3 button content lambdas, which lay their children out
     * in a row.
     */
    val saveText: @Composable RowScope.() -> Unit = {
        Text("保存")
    }

    val cancelText: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    val commentPlaceholderText: @Composable () -> Unit = {
        Text("写下你的批注…")
    }

    /**
     * Delegates to BottomSheetDefaults.DragHandle, so the handle takes the library's default size
     * and color.
     */
    val dragHandle: @Composable () -> Unit = {
        BottomSheetDefaults.DragHandle()
    }

    val closeText: @Composable RowScope.() -> Unit = {
        Text("关闭")
    }

    val paperInfoTitle: @Composable () -> Unit = {
        Text("论文信息")
    }

    val jumpText: @Composable RowScope.() -> Unit = {
        Text("跳转")
    }

    /**
     * Identical in output to cancelText and cancelText3, yet each is a separate value, so a label
     * change must be made in each one that should follow.
     */
    val cancelText2: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    val annotateText: @Composable () -> Unit = {
        Text("批注")
    }

    val askAiText: @Composable () -> Unit = {
        Text("问 AI")
    }

    /**
     * A null content description tells accessibility services to skip this icon. The 16.dp size is
     * fixed regardless of surrounding text size.
     */
    val askAiIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.AutoAwesome, null, Modifier.size(16.dp))
    }

    val referenceNoteText: @Composable () -> Unit = {
        Text("引用到笔记")
    }

    val referenceNoteIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.EditNote, null, Modifier.size(16.dp))
    }

    /**
     * The error color is looked up from the theme at composition time, so it follows a light or
     * dark scheme switch.
     */
    val deleteText: @Composable RowScope.() -> Unit = {
        Text("删除", color = MaterialTheme.colorScheme.error)
    }

    val saveAnnotationText: @Composable RowScope.() -> Unit = {
        Text("保存批注")
    }

    val deleteText2: @Composable RowScope.() -> Unit = {
        Text("删除", color = MaterialTheme.colorScheme.error)
    }

    val cancelText3: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    val deleteConfirmText: @Composable () -> Unit = {
        Text("删除这条批注？")
    }

    /**
     * A 12.sp font size makes this label smaller than default button text.
     */
    val insertNoteText: @Composable RowScope.() -> Unit = {
        Text("插入笔记", fontSize = 12.sp)
    }

    val removeIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Close, "移除", Modifier.size(16.dp))
    }

    val questionText: @Composable () -> Unit = {
        Text("针对整篇论文提问")
    }

    val deepThinkText: @Composable () -> Unit = {
        Text("深度思考", fontSize = 12.sp)
    }

    /**
     * At 14.dp, this icon is one step smaller than the 16.dp decorative icons used elsewhere in
     * this object.
     */
    val aiIconSmall: @Composable () -> Unit = {
        Icon(Icons.Outlined.AutoAwesome, null, Modifier.size(14.dp))
    }

    val clearChatIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.DeleteSweep, "清空对话", tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }

    val allColorsText: @Composable () -> Unit = {
        Text("全部颜色")
    }

    val groupByPageText: @Composable () -> Unit = {
        Text("按页分组")
    }

    val viewAgendaIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.ViewAgenda, null, Modifier.size(16.dp))
    }

    /**
     * Size and tint are passed positionally as the third and fourth arguments of Icon.
     */
    val moreOperationIcon: @Composable () -> Unit = {
        Icon(
            Icons.Filled.MoreVert,
            "操作",
            Modifier.size(18.dp),
            MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    val newText: @Composable RowScope.() -> Unit = {
        Text("＋ 新建")
    }

    /**
     * The button's row places the 16.dp icon, the 4.dp spacer and the label side by side, so the
     * content is 20.dp wider than the label alone.
     */
    val aiGenerateButton: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.AutoAwesome, null, Modifier.size(16.dp))
        Spacer(Modifier.width(4.dp))
        Text("AI 生成")
    }

    val filterNotesText: @Composable () -> Unit = {
        Text("筛选笔记")
    }

    val searchIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Search, null)
    }

    /**
     * The LazyItemScope receiver lets this be passed directly as a lazy list item's content. The
     * 20.dp vertical padding is added above and below the text.
     */
    val emptyNoteText: @Composable LazyItemScope.() -> Unit = {
        Text(
            "这篇论文还没有笔记。",
            Modifier.padding(vertical = 20.dp),
            MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp,
        )
    }

    /**
     * Unlike emptyNoteText, this item has no padding, so it sits flush with neighbouring items.
     */
    val noMatchText: @Composable LazyItemScope.() -> Unit = {
        Text("没有匹配的笔记。", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
    }

    /**
     * Row order puts the chevron to the left of the label.
     */
    val catalogButton: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.ChevronLeft, null)
        Text("目录")
    }

    /**
     * Draws the same icon and description as moreIcon.
     */
    val moreIcon2: @Composable () -> Unit = {
        Icon(Icons.Filled.MoreVert, "更多")
    }

    val deleteNoteText: @Composable () -> Unit = {
        Text("删除这篇笔记", color = MaterialTheme.colorScheme.error)
    }

    val markdownHintText: @Composable () -> Unit = {
        Text("用 Markdown 写笔记")
    }

    val deleteButton: @Composable RowScope.() -> Unit = {
        Text("删除", color = MaterialTheme.colorScheme.error)
    }

    val cancelButton3: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    val deleteNoteTitle: @Composable () -> Unit = {
        Text("删除笔记")
    }
}
