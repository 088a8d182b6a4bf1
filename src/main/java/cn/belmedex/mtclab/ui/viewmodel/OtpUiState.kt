/*
 * Immutable screen state holding a loading flag, an error, a verify result and a resend message.
 */
package cn.belmedex.mtclab.ui.viewmodel

data class OtpUiState(
    val isLoading: Boolean = false,
    val error: String? = null,
    val verifySuccess: Boolean = false,
    val resendMessage: String? = null
)
