/*
 * Exposes the stored appearance preferences to the screen as a hot state flow, and forwards skin
 * and dark-mode changes to the repository. Each change runs in its own coroutine, whose Job is
 * returned to the caller.
 */
package cn.belmedex.mtclab.ui.screens.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.belmedex.mtclab.data.repository.DataStoreRepository
import cn.belmedex.mtclab.ui.theme.skin.AppearancePrefs
import cn.belmedex.mtclab.ui.theme.skin.Skin
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Screen-scoped wrapper around [DataStoreRepository]'s appearance
 * flow.
 */
@HiltViewModel
class AppearanceViewModel @Inject constructor(
    private val repo: DataStoreRepository,
) : ViewModel() {

    /**
     * Eager sharing starts collecting when the view model is built, so the default
     * AppearancePrefs() shows only until the repository's first value arrives.
     */
    val look: StateFlow<AppearancePrefs> = repo.appearance
        .stateIn(viewModelScope, SharingStarted.Eagerly, AppearancePrefs())

    fun setSkin(s: Skin): Job = viewModelScope.launch { repo.setSkin(s) }
    fun setDark(d: Boolean?): Job = viewModelScope.launch { repo.setDarkModeOrSystem(d) }
}
