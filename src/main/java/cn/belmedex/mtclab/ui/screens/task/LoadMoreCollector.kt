/*
 * Flow collector that asks the view model for the next page of tasks when it receives true.
 */
package cn.belmedex.mtclab.ui.screens.task

import androidx.compose.runtime.State
import cn.belmedex.mtclab.ui.viewmodel.TaskListUiState
import cn.belmedex.mtclab.ui.viewmodel.TaskViewModel
import kotlinx.coroutines.flow.FlowCollector

internal class LoadMoreCollector(
    private val viewModel: TaskViewModel,
    private val uiState: State<TaskListUiState>
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Skips the request while a load is running or when no pages remain, so repeated true
        // values start no overlapping loads.
        if (value && !uiState.value.isLoadingMore && uiState.value.hasMore) {
            viewModel.loadTasks()
        }
    }
}
