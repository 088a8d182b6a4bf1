/*
 * Drives a two-step sign-in: a username/password login that either finishes the session or hands
 * off to a one-time-code check, plus resending that code and signing out. Two StateFlows hold the
 * screen state, and each action launches a coroutine in viewModelScope, sets loading, calls
 * AuthRepository and maps the Resource result into the matching state. The username is saved to
 * DataStoreRepository before login, so the code steps can read it back later. Session flags and
 * the user come straight from the data store.
 */
package cn.belmedex.mtclab.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import cn.belmedex.mtclab.data.repository.AuthRepository
import cn.belmedex.mtclab.data.repository.DataStoreRepository
import cn.belmedex.mtclab.util.Resource

import dagger.hilt.android.lifecycle.HiltViewModel

import javax.inject.Inject

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

@HiltViewModel
class AuthViewModel @Inject constructor(
    private val authRepository: AuthRepository,
    private val dataStoreRepository: DataStoreRepository
) : ViewModel() {

    private val _loginState = MutableStateFlow(LoginUiState())
    val loginState: StateFlow<LoginUiState> = _loginState.asStateFlow()

    private val _otpState = MutableStateFlow(OtpUiState())
    val otpState: StateFlow<OtpUiState> = _otpState.asStateFlow()

    /**
     * These are the data store's own flows, so they change only when DataStoreRepository writes
     * them; the OTP branch of login never sets isLoggedIn.
     */
    val isLoggedIn = dataStoreRepository.isLoggedIn
    val currentUser = dataStoreRepository.user
    val pendingUsername = dataStoreRepository.pendingUsername
    val pending2faUserId = dataStoreRepository.pending2faUserId

    fun login(username: String, password: String) {
        if (username.isBlank() || password.isBlank()) {
            _loginState.value = _loginState.value.copy(error = "请输入用户名和密码")
            return
        }

        viewModelScope.launch {
            _loginState.value = _loginState.value.copy(isLoading = true, error = null)
            // Saved before the network call, so a failed login still leaves this username pending
            // for verifyOtp and resendOtp.
            dataStoreRepository.savePendingUsername(username)

            when (val result = authRepository.login(username, password)) {
                is Resource.Success -> {
                    // Assumes a Success always carries data; a null here throws inside the
                    // coroutine and no state update follows.
                    val data = result.data!!
                    if (data.requireOtp) {
                        // Only the user id is kept on this path; no token is stored until a later
                        // step provides one.
                        data.user?.let { dataStoreRepository.savePending2faUserId(it.id) }
                        // loginSuccess is also true on the OTP path, so the UI must check needsOtp
                        // to tell the two apart; isLoggedIn is not set here.
                        _loginState.value = _loginState.value.copy(
                            isLoading = false,
                            needsOtp = true,
                            loginSuccess = true
                        )
                    } else {
                        // Token and user are written only when present, but setLoggedIn(true) runs
                        // either way.
                        data.token?.let { dataStoreRepository.saveToken(it) }
                        data.user?.let { dataStoreRepository.saveUser(it) }
                        dataStoreRepository.setLoggedIn(true)
                        _loginState.value = _loginState.value.copy(
                            isLoading = false,
                            loginSuccess = true,
                            needsOtp = false
                        )
                    }
                }
                is Resource.Error -> {
                    _loginState.value = _loginState.value.copy(
                        isLoading = false,
                        error = result.message ?: "登录失败"
                    )
                }
                is Resource.Loading -> {
                    // Loading leaves isLoading true, and nothing later in this call clears it.
                    _loginState.value = _loginState.value.copy(isLoading = true)
                }
            }
        }
    }

    fun verifyOtp(code: String) {
        // Only a code of exactly 6 characters reaches the repository; "12345" or "1234567" sets
        // the error with no network call, and the characters are not checked for digits.
        if (code.isBlank() || code.length != 6) {
            _otpState.value = _otpState.value.copy(error = "请输入6位验证码")
            return
        }

        viewModelScope.launch {
            _otpState.value = _otpState.value.copy(isLoading = true, error = null)
            // first() reads the single current value; if nothing was stored, an empty username is
            // sent instead of failing.
            val username = dataStoreRepository.pendingUsername.first() ?: ""
            when (val result = authRepository.verifyOtp(code, username)) {
                is Resource.Success -> {
                    // Only verifySuccess is set; this class saves no token and no logged-in flag
                    // on this path.
                    _otpState.value = _otpState.value.copy(isLoading = false, verifySuccess = true)
                }
                is Resource.Error -> {
                    _otpState.value = _otpState.value.copy(
                        isLoading = false,
                        error = result.message ?: "验证失败"
                    )
                }
                is Resource.Loading -> {
                    _otpState.value = _otpState.value.copy(isLoading = true)
                }
            }
        }
    }

    fun resendOtp() {
        viewModelScope.launch {
            // Clears the old resendMessage too, so a previous send's text doesn't stay on screen
            // while the new request runs.
            _otpState.value = _otpState.value.copy(isLoading = true, error = null, resendMessage = null)
            val username = dataStoreRepository.pendingUsername.first() ?: ""
            when (val result = authRepository.resendOtp(username)) {
                is Resource.Success -> {
                    // On success the message text is the string carried in result.data.
                    _otpState.value = _otpState.value.copy(isLoading = false, resendMessage = result.data)
                }
                is Resource.Error -> {
                    _otpState.value = _otpState.value.copy(
                        isLoading = false,
                        error = result.message ?: "发送失败"
                    )
                }
                is Resource.Loading -> {
                    _otpState.value = _otpState.value.copy(isLoading = true)
                }
            }
        }
    }

    fun logout() {
        viewModelScope.launch {
            authRepository.logout()
            // Runs after logout returns, putting both states back to defaults so stale
            // loginSuccess or needsOtp flags can't trigger navigation again.
            resetStates()
        }
    }

    fun clearLoginError() {
        _loginState.value = _loginState.value.copy(error = null)
    }

    fun clearOtpError() {
        // Also clears resendMessage, so one dismiss hides both kinds of message.
        _otpState.value = _otpState.value.copy(error = null, resendMessage = null)
    }

    private fun resetStates() {
        _loginState.value = LoginUiState()
        _otpState.value = OtpUiState()
    }
}
