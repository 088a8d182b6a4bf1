/*
 * Holds the profile screen's state in one StateFlow. Creation triggers a load that fetches the
 * profile and then the current week attendance, one after the other in the same coroutine. Profile
 * edits go through updateProfile. Every write copies the latest value, so fields set by earlier
 * steps survive later ones. currentUser is a separate stream read from stored data rather than
 * from uiState.
 */
package cn.belmedex.mtclab.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.belmedex.mtclab.data.model.User
import cn.belmedex.mtclab.data.repository.AuthRepository
import cn.belmedex.mtclab.data.repository.DataStoreRepository
import cn.belmedex.mtclab.data.repository.MainRepository
import cn.belmedex.mtclab.util.Resource
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class ProfileViewModel @Inject constructor(
    private val authRepository: AuthRepository,
    private val mainRepository: MainRepository,
    private val dataStoreRepository: DataStoreRepository
) : ViewModel() {

    /**
     * Comes from DataStoreRepository, not from getProfile, so it can differ from uiState.user.
     */
    val currentUser: Flow<User?> = dataStoreRepository.user

    /**
     * Only this class writes the mutable flow; screens observe the read-only uiState.
     */
    private val _uiState = MutableStateFlow(ProfileUiState())
    val uiState: StateFlow<ProfileUiState> = _uiState.asStateFlow()

    init {
        loadProfile()
    }

    fun loadProfile() {
        viewModelScope.launch {
            // Clears any earlier error before the fetch, and loading turns false as soon as the
            // profile result arrives.
            _uiState.value = _uiState.value.copy(loading = true, error = null)
            // The attendance call runs after this whatever the profile result was. An attendance
            // error is ignored and leaves the previous attendance value in place.
            when (val result = authRepository.getProfile()) {
                is Resource.Success -> _uiState.value = _uiState.value.copy(loading = false, user = result.data)
                is Resource.Error -> _uiState.value = _uiState.value.copy(loading = false, error = result.message)
                is Resource.Loading -> {}
            }

            // Load current week attendance
            when (val result = mainRepository.getCurrentWeekAttendance()) {
                is Resource.Success -> _uiState.value = _uiState.value.copy(currentWeekAttendance = result.data)
                else -> {}
            }
        }
    }

    fun updateProfile(updates: Map<String, Any?>) {
        viewModelScope.launch {
            // Resets updateSuccess so that an observer of the flag sees a fresh change from false
            // to true on each successful save.
            _uiState.value = _uiState.value.copy(updating = true, updateSuccess = false)
            when (val result = authRepository.updateProfile(updates)) {
                is Resource.Success -> {
                    // The user returned by the update replaces the one shown, with no extra
                    // reload.
                    _uiState.value = _uiState.value.copy(user = result.data, updating = false, updateSuccess = true)
                }
                is Resource.Error -> {
                    // Uses the same error field as loadProfile; updateSuccess stays false.
                    _uiState.value = _uiState.value.copy(error = result.message, updating = false)
                }
                is Resource.Loading -> {}
            }
        }
    }

    /**
     * Lets the screen reset the one-shot success flag after it has acted on it.
     */
    fun clearUpdateSuccess() {
        _uiState.value = _uiState.value.copy(updateSuccess = false)
    }

    fun logout() {
        viewModelScope.launch {
            // Does not reset uiState; only the repository's logout runs.
            authRepository.logout()
        }
    }
}
