/*
 * Each reading sets the audio route and the wake lock together; ProximityUnregister later detaches
 * this listener and releases the same lock.
 */
package cn.belmedex.mtclab.ui.screens.chat

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.os.PowerManager

/**
 * 接近传感器：贴耳→听筒并持有唤醒锁；离耳→扬声器并释放唤醒锁。
 * manual=true 时始终使用听筒。
 */
class ProximityListener(
  private val sensor: Sensor,
  private val player: VoicePlayer,
  private val ctx: Context,
  private val manual: Boolean,
  private val wakeLock: PowerManager.WakeLock?
) : SensorEventListener {
  override fun onSensorChanged(e: SensorEvent) {
    // The near threshold is the sensor's maximum range, capped at 5: range 8 with reading 5 is
    // far, range 5 with reading 0 is near.
    val near = e.values[0] < minOf(sensor.maximumRange, 5f)
    player.setEarpiece(ctx, near || manual)
    if (near) {
      // The isHeld check skips a second acquire, and the 120-second timeout frees the lock if no
      // far reading comes.
      if (wakeLock != null && !wakeLock.isHeld) wakeLock.acquire(120_000L)
    } else {
      // Release only while held, since releasing an unheld lock throws.
      if (wakeLock != null && wakeLock.isHeld) wakeLock.release()
    }
  }
  override fun onAccuracyChanged(s: Sensor, a: Int) {}
}
