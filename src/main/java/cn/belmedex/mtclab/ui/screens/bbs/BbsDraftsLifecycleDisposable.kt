/*
 * Serves as the result of a DisposableEffect: when the effect is disposed, it detaches the given
 * observer from the lifecycle so the observer gets no further events.
 */
package cn.belmedex.mtclab.ui.screens.bbs

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/** 释放时从 lifecycle 上移除草稿页的观察者。 */
class BbsDraftsLifecycleDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() { lifecycle.removeObserver(observer) }
}
