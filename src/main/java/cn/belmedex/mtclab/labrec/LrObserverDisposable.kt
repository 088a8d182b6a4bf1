/*
 * Removes a lifecycle observer from its owner when the enclosing Compose disposable effect is
 * disposed, which ends its event callbacks.
 */
package cn.belmedex.mtclab.labrec

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class LrObserverDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
    }
}
