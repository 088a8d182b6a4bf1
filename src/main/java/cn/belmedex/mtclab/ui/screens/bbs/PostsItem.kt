/*
 * Renders one post card for a lazy list row, passing whether a search query is active and sending
 * tag and category taps to the view model.
 */
package cn.belmedex.mtclab.ui.screens.bbs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import cn.belmedex.mtclab.bbs.BPost
import cn.belmedex.mtclab.ui.viewmodel.BbsListState
import cn.belmedex.mtclab.ui.viewmodel.BbsListViewModel

@Composable
internal fun PostsItem(
    scope: LazyItemScope,
    index: Int,
    items: List<BPost>,
    vm: BbsListViewModel,
    state: State<BbsListState>,
) {
    val p = items[index]
    val searching = state.value.q.isNotEmpty()
    // A category tap does nothing if the post has no category or its category is already the
    // current filter.
    PostCard(
        post = p,
        searching = searching,
        onTag = vm::setTag,
        onCat = {
            val s = p.category?.slug
            if (s != null && s != state.value.cat) vm.setCat(s)
        },
    )
}
