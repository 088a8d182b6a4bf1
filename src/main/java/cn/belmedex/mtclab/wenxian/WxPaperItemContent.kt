/*
 * Draws one paper card of a lazy list, with a dropdown menu anchored in the same Box. menuFor
 * holds the paper whose menu is open, and the menu is matched by id, so at most one menu is
 * expanded at a time. The card's menu callback switches menuFor between this paper and null, and a
 * dismiss clears it. Clicking the card calls onOpen, and the star callback calls vm.toggleStar.
 * moveFor and delFor are only passed on to the menu content.
 */
package cn.belmedex.mtclab.wenxian

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** WxLibraryScreen 中论文 items 的条目内容：卡片加其下拉菜单。 */
class WxPaperItemContent(
    private val items: List<WxPaper>,
    private val onOpen: (WxPaper) -> Unit,
    private val vm: WxLibraryViewModel,
    private val menuFor: MutableState<WxPaper?>,
    private val moveFor: MutableState<WxPaper?>,
    private val delFor: MutableState<WxPaper?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val paper = items[index]
        Box {
            val open = remember(onOpen, paper) { PaperOpenAction(onOpen, paper) }
            val menuToggle = remember(paper) { PaperMenuToggle(paper, menuFor) }
            val moveAction = remember(vm, paper) { PaperMoveAction(vm, paper) }
            PaperCard(paper, open, menuToggle, moveAction)
            DropdownMenu(
                expanded = menuFor.value?.id == paper.id,
                onDismissRequest = remember { PaperMenuDismiss(menuFor) },
            ) {
                PaperMenuContent(paper, vm, menuFor, moveFor, delFor).invoke()
            }
        }
    }
}

/** 点卡片：打开这篇论文。 */
private class PaperOpenAction(
    private val onOpen: (WxPaper) -> Unit,
    private val paper: WxPaper,
) : () -> Unit {
    override fun invoke() = onOpen(paper)
}

/** 长按卡片：打开（或收起）这篇的菜单。 */
private class PaperMenuToggle(
    private val paper: WxPaper,
    private val menuFor: MutableState<WxPaper?>,
) : () -> Unit {
    override fun invoke() {
        // If A's menu is open, toggling A closes it and toggling B switches the menu to B.
        menuFor.value = if (menuFor.value?.id == paper.id) null else paper
    }
}

/** 卡片的星标按钮（PaperCard 的 onStar）：切换星标。 */
private class PaperMoveAction(
    private val vm: WxLibraryViewModel,
    private val paper: WxPaper,
) : () -> Unit {
    override fun invoke() { vm.toggleStar(paper) }
}

/** 菜单外点击：收起菜单。 */
private class PaperMenuDismiss(
    private val menuFor: MutableState<WxPaper?>,
) : () -> Unit {
    override fun invoke() { menuFor.value = null }
}
