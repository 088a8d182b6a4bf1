/*
 * Serves as the cleanup result of a disposable effect, removing its lifecycle observer when the
 * effect leaves composition or restarts.
 */
package cn.belmedex.mtclab.ui.screens.bbs

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

private class ObserverDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
    }
}
