/*
 * Cleanup for the proximity effect: unregistering first stops further readings from re-acquiring
 * the wake lock released next.
 */
package cn.belmedex.mtclab.ui.screens.chat

import android.hardware.SensorManager
import android.os.PowerManager
import androidx.compose.runtime.DisposableEffectResult

class ProximityUnregister(
  private val sm: SensorManager,
  private val listener: ProximityListener,
  private val wakeLock: PowerManager.WakeLock?
) : DisposableEffectResult {
  override fun dispose() {
    sm.unregisterListener(listener)
    if (wakeLock != null && wakeLock.isHeld) wakeLock.release()
  }
}
