/*
 * Collects a Boolean flow and asks the view model for more papers on each true value, but only
 * when no load is already running and hasMore is set. It reads uiState at emit time, so the guard
 * uses the latest state.
 */
package cn.belmedex.mtclab.ui.screens.paper

import androidx.compose.runtime.State

import cn.belmedex.mtclab.ui.viewmodel.PaperListUiState
import cn.belmedex.mtclab.ui.viewmodel.PaperViewModel

import kotlinx.coroutines.flow.FlowCollector

internal class PaperListLoadMoreCollector(
    private val viewModel: PaperViewModel,
    private val uiState: State<PaperListUiState>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value && !uiState.value.isLoadingMore && uiState.value.hasMore) {
            viewModel.loadPapers()
        }
    }
}
