/*
 * Ends a Compose disposable effect by detaching the given observer from its owner's lifecycle, so
 * the observer stops receiving events once the effect leaves composition.
 */
package cn.belmedex.mtclab.ui.screens.profile

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner

internal class ProfileObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer as LifecycleObserver)
    }
}
