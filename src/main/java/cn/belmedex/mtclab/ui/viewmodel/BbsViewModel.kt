/*
 * Hilt-injected view model with no state of its own: it exposes the stored token as a flow and
 * hands direct-chat opening to the chat repository.
 */
package cn.belmedex.mtclab.ui.viewmodel

import androidx.lifecycle.ViewModel
import cn.belmedex.mtclab.chat.ChatRepository
import cn.belmedex.mtclab.data.repository.DataStoreRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow

@HiltViewModel
class BbsViewModel @Inject constructor(
    dataStoreRepository: DataStoreRepository,
    private val chatRepository: ChatRepository,
) : ViewModel() {
    val token: Flow<String?> = dataStoreRepository.token

    /**
     * Suspends until the repository answers and returns its nullable result unchanged, so callers
     * must handle null.
     */
    suspend fun openDirect(userId: Int): Int? = chatRepository.openDirect(userId)
}
