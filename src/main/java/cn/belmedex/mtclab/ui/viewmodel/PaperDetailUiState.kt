/*
 * Immutable detail-screen state holding load and error status, the loaded paper, and deletion
 * progress.
 */
package cn.belmedex.mtclab.ui.viewmodel

import cn.belmedex.mtclab.data.model.Paper

data class PaperDetailUiState(
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val paper: Paper? = null,
    val isDeleting: Boolean = false,
    val deleted: Boolean = false,
)
