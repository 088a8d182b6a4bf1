/*
 * Immutable snapshot of the experiment list screen, holding loading flags, an optional error,
 * loaded experiments and themes, paging position and filter choices.
 */
package cn.belmedex.mtclab.ui.viewmodel

import cn.belmedex.mtclab.data.model.Experiment
import cn.belmedex.mtclab.data.model.ExperimentTheme

/**
 * Defaults describe an idle, empty list on page 1 with hasMore true and no theme selected.
 */
data class ExperimentListUiState(
    val isLoading: Boolean = false,
    val isLoadingMore: Boolean = false,
    val error: String? = null,
    val experiments: List<Experiment> = emptyList(),
    val themes: List<ExperimentTheme> = emptyList(),
    val selectedTheme: Int? = null,
    val currentPage: Int = 1,
    val hasMore: Boolean = true,
    /**
     * 是否只展示当前用户创建的实验。
     */
    val showMyExperiments: Boolean = false
)
