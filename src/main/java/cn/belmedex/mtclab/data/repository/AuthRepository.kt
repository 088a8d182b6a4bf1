package cn.belmedex.mtclab.data.repository

import cn.belmedex.mtclab.auth.SessionGuard
import cn.belmedex.mtclab.data.api.ApiService
import cn.belmedex.mtclab.data.model.LoginRequest
import cn.belmedex.mtclab.data.model.LoginResponse
import cn.belmedex.mtclab.data.model.OtpVerifyRequest
import cn.belmedex.mtclab.data.model.ResendOtpRequest
import cn.belmedex.mtclab.data.model.User
import cn.belmedex.mtclab.util.Resource
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Password login, the e-mail OTP step, profile and logout over [ApiService]. A login or OTP
 * answer that carries a token is stored (token, user) in [DataStoreRepository]; the OTP step also
 * marks the session logged in. Logout always clears the stored login, whatever the server says.
 */
@Singleton
class AuthRepository @Inject constructor(
    private val apiService: ApiService,
    private val dataStoreRepository: DataStoreRepository
) {
    suspend fun login(username: String, password: String): Resource<LoginResponse> {
        val result = apiCall { apiService.login(LoginRequest(username, password)) }
        result.data?.let { if (!it.requireOtp) store(it) }
        return result
    }

    suspend fun verifyOtp(code: String, username: String): Resource<LoginResponse> {
        val result = apiCall { apiService.verifyOtp(OtpVerifyRequest(code = code, username = username)) }
        val data = result.data
        if (result is Resource.Success && data != null && !data.token.isNullOrEmpty()) {
            store(data)
            dataStoreRepository.savePending2faUserId(null)
            dataStoreRepository.setLoggedIn(true)
        }
        return result
    }

    /** The server's confirmation text (its `message`, else the first value it sends). */
    suspend fun resendOtp(username: String): Resource<String> =
        when (val result = apiCall { apiService.resendOtp(ResendOtpRequest(username)) }) {
            is Resource.Success -> Resource.Success(result.data?.let { it["message"] ?: it.values.firstOrNull() } ?: "验证码已发送")
            is Resource.Error -> Resource.Error(result.message ?: "发送失败")
            is Resource.Loading -> Resource.Loading()
        }

    suspend fun getProfile(): Resource<User> = apiCall { apiService.getProfile() }

    suspend fun updateProfile(updates: Map<String, Any?>): Resource<User> =
        apiCall { apiService.updateProfile(updates.nonNull()) }

    /** Tells the server (its answer does not matter), then clears the stored login. */
    suspend fun logout(): Resource<Unit> {
        apiCall { apiService.logout() }
        dataStoreRepository.logout()
        return Resource.Success(Unit)
    }

    private suspend fun store(data: LoginResponse) {
        val token = data.token
        if (!token.isNullOrEmpty()) {
            SessionGuard.onLoggedIn()
            dataStoreRepository.saveToken(token)
        }
        data.user?.let { dataStoreRepository.saveUser(it) }
    }
}
