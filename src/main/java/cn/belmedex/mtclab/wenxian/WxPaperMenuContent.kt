package cn.belmedex.mtclab.wenxian

import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// Dropdown menu content for one paper: move and delete for its owner,
// a single locked entry for everyone else. Every click closes the menu.
internal class PaperMenuContent(
    private val paper: WxPaper,
    private val vm: WxLibraryViewModel,
    private val menuFor: MutableState<WxPaper?>,
    private val moveFor: MutableState<WxPaper?>,
    private val delFor: MutableState<WxPaper?>,
) {
    @Composable
    operator fun invoke() {
        // Only the owner gets move and delete; everyone else sees one entry naming the
        // owner.
        if (paper.isOwner) {
            // Lambdas are remembered keyed on the paper, so a reused row never acts on a previous
            // paper.
            DropdownMenuItem(text = { Text("移动到文件夹") },
                onClick = remember(paper) { { menuFor.value = null; moveFor.value = paper } })
            DropdownMenuItem(text = { Text("删除") },
                onClick = remember(paper) { { menuFor.value = null; delFor.value = paper } })
        } else {
            DropdownMenuItem(text = { Text("${paper.owner_name ?: ""} 分享") },
                onClick = remember { { menuFor.value = null } })
        }
    }
}
