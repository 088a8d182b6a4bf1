package cn.belmedex.mtclab.ui.screens.notice

import androidx.compose.runtime.State
import cn.belmedex.mtclab.ui.viewmodel.NoticeListUiState
import cn.belmedex.mtclab.ui.viewmodel.NoticeViewModel
import kotlinx.coroutines.flow.FlowCollector

// Loads the next page once the list reports its end, unless a load is running or nothing is left.
internal class LoadMoreCollector constructor(
    private val viewModel: NoticeViewModel,
    private val uiState: State<NoticeListUiState>
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Repeated true emissions are ignored while a load runs or once hasMore is false; a false
        // emission never loads.
        if (value && !uiState.value.isLoadingMore && uiState.value.hasMore) {
            viewModel.loadNotices()
        }
        return Unit
    }
}
