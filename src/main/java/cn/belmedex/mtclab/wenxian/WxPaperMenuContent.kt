package cn.belmedex.mtclab.wenxian

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// Dropdown menu content for one paper: edit, move and delete for its owner,
// a single locked entry for everyone else. Every click closes the menu.
private class WxPaperMenuContent(
    private val paper: WxPaper,
    private val vm: WxLibraryViewModel,
    private val menuFor: MutableState<WxPaper?>,
    private val moveFor: MutableState<WxPaper?>,
    private val delFor: MutableState<WxPaper?>,
) {
    @Composable
    fun ColumnScope.Content() {
        // Only the owner gets edit, move and delete; everyone else sees one entry naming the
        // owner.
        if (paper.isOwner()) {
            // Lambdas are remembered keyed on the paper, so a reused row never acts on a previous
            // paper.
            DropdownMenuItem(text = { Text("Edit name") },
                onClick = remember(vm, paper) { { menuFor.value = null; vm.beginRename(paper) } })
            DropdownMenuItem(text = { Text("Move") },
                onClick = remember(paper) { { menuFor.value = null; moveFor.value = paper } })
            DropdownMenuItem(text = { Text("Delete") },
                onClick = remember(paper) { { menuFor.value = null; delFor.value = paper } })
        } else {
            DropdownMenuItem(text = { Text("Locked (${paper.ownerOkId})") },
                onClick = remember { { menuFor.value = null } })
        }
    }
}
