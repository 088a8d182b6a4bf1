/*
 * Loads attendance into one observable UI state. On creation, and on each later loadData call, it
 * fetches the current week first, then the full history, and publishes one combined result.
 */
package cn.belmedex.mtclab.ui.screens.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.belmedex.mtclab.data.api.AttendanceRecord
import cn.belmedex.mtclab.data.repository.MainRepository
import cn.belmedex.mtclab.util.Resource
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class AttendanceViewModel @Inject constructor(
    private val mainRepository: MainRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(AttendanceUiState())
    val uiState = _uiState.asStateFlow()

    init {
        loadData()
    }

    fun loadData() {
        viewModelScope.launch {
            // Marks loading and clears any earlier error before the two requests run; records from
            // an earlier load stay until they are replaced.
            _uiState.value = _uiState.value.copy(isLoading = true, error = null)
            
            // Current week status if endpoint works
            var currentWeekRel: AttendanceRecord? = null
            // The current-week lookup is best effort: a non-success result or a thrown exception
            // leaves it null and does not stop the history fetch.
            try {
                val currentWeekRes = mainRepository.getCurrentWeekAttendance()
                if (currentWeekRes is Resource.Success) {
                    currentWeekRel = currentWeekRes.data
                }
            } catch (e: Exception) {}

            // Fetch full history
            val result = mainRepository.getMyAttendance()
            
            when (result) {
                is Resource.Success -> {
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        records = result.data ?: emptyList(),
                        currentWeek = currentWeekRel
                    )
                }
                is Resource.Error -> {
                    // On failure the previously loaded records are kept, while the current-week
                    // record is still updated.
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        error = result.message,
                        currentWeek = currentWeekRel
                    )
                }
                is Resource.Loading -> {}
            }
        }
    }
}
