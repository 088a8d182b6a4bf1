/*
 * Draws one folder row of a lazy list from an index into items. The headline shows the folder
 * name, and a check mark is shown only when the paper's folder equals this folder's id. A click
 * first clears moveFor and then asks vm to move the paper into that folder. Rows do not talk to
 * each other; they share only vm and the moveFor state.
 */
package cn.belmedex.mtclab.wenxian

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

/** 文件夹 items 的条目内容：点击后把论文移入该文件夹。 */
class WxFolderItemContent(
    private val items: List<WxFolder>,
    private val vm: WxLibraryViewModel,
    private val paper: WxPaper,
    private val moveFor: MutableState<WxPaper?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val folder = items[index]
        // Keyed on vm, paper and folder, so the click object survives recomposition. moveFor is
        // not a key, so a new state instance would leave the old one in use.
        val click = remember(vm, paper, folder) { FolderClickAction(vm, paper, folder, moveFor) }
        ListItem(
            headlineContent = { FolderHeadline(folder) },
            leadingContent = { FolderLeading(folder) },
            trailingContent = { FolderTrailing(paper, folder) },
            modifier = Modifier.combinedClickable(onClick = click),
        )
    }
}

/** 点文件夹：关掉对话框，把论文移进去。 */
private class FolderClickAction(
    private val vm: WxLibraryViewModel,
    private val paper: WxPaper,
    private val folder: WxFolder,
    private val moveFor: MutableState<WxPaper?>,
) : () -> Unit {
    override fun invoke() {
        // Clearing moveFor before calling move hides anything shown for that state before the
        // paper changes folder.
        moveFor.value = null
        vm.move(paper, folder.id)
    }
}

@Composable
private fun FolderHeadline(folder: WxFolder) {
    // A null folder name shows as empty text.
    Text(folder.name ?: "")
}

@Composable
private fun FolderLeading(folder: WxFolder) {
    Icon(Icons.Outlined.Folder, contentDescription = null)
}

/** 论文当前所在的文件夹打勾。 */
@Composable
private fun FolderTrailing(paper: WxPaper, folder: WxFolder) {
    if (paper.folder == folder.id) Icon(Icons.Filled.Check, contentDescription = null)
}
