package cn.belmedex.mtclab.ui.viewmodel

/**
 * Text fields default to empty strings rather than null, so an untouched form holds blank values.
 */
data class PaperEditUiState(
    val isLoading: Boolean = false,
    val isFetching: Boolean = false,
    val isUploading: Boolean = false,
    val error: String? = null,
    val title: String = "",
    val doi: String = "",
    val journal: String = "",
    val pubData: String = "",
    val body: String = "",
    val link: String = "",
    val linkFileName: String = "",
    val initialMode: Boolean = true,
    val submitted: Boolean = false,
    val submittedPaperId: Int? = null,
)
