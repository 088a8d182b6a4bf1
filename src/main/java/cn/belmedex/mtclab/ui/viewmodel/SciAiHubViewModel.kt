/*
 * Exposes the token stored in DataStoreRepository as a Flow for the screen and holds no state of
 * its own.
 */
package cn.belmedex.mtclab.ui.viewmodel

import androidx.lifecycle.ViewModel
import cn.belmedex.mtclab.data.repository.DataStoreRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow

@HiltViewModel
class SciAiHubViewModel @Inject constructor(dataStoreRepository: DataStoreRepository) : ViewModel() {
    val token: Flow<String?> = dataStoreRepository.token
}
