package cn.belmedex.mtclab.ui.viewmodel

import cn.belmedex.mtclab.data.model.Experiment

/**
 * Experiment detail: the loaded experiment, a reload in place (isReloading), the comment-reply
 * flags and the title/body edit flags.
 */
data class ExperimentDetailUiState(
    val isLoading: Boolean = false,
    val isReloading: Boolean = false,
    val error: String? = null,
    val experiment: Experiment? = null,
    val isSubmittingReply: Boolean = false,
    val replyError: String? = null,
    val replySuccess: Boolean = false,
    val isEditing: Boolean = false,
    val isSaving: Boolean = false,
    val saveError: String? = null,
    val saveSuccess: Boolean = false
)
