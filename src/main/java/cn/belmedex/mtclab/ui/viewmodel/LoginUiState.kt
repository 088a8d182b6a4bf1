/*
 * Login screen flags, including whether a one-time code step follows.
 */
package cn.belmedex.mtclab.ui.viewmodel

data class LoginUiState(
    val isLoading: Boolean = false,
    val error: String? = null,
    val loginSuccess: Boolean = false,
    val needsOtp: Boolean = false
)
