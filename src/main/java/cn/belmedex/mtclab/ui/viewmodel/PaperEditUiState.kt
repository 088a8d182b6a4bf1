/*
 * Immutable paper-edit form state: the text fields default to empty strings, alongside busy flags
 * for loading, info fetching and PDF upload.
 */
package cn.belmedex.mtclab.ui.viewmodel

data class PaperEditUiState(
    val isLoading: Boolean = false,
    val isFetchingInfo: Boolean = false,
    val isUploadingPdf: Boolean = false,
    val errorMessage: String? = null,
    val title: String = "",
    val doi: String = "",
    val journal: String = "",
    val pubData: String = "",
    val body: String = "",
    val link: String = "",
    val uploadedFileName: String = "",
    val initialMode: Boolean = true,
    val submitSuccess: Boolean = false,
    val resultId: Int? = null,
)
