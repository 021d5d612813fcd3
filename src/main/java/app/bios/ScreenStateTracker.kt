/*
 * Measures how long the screen has been off since registration, using elapsedRealtime, so deep
 * sleep is counted. register seeds the off state from PowerManager and subscribes a receiver. The
 * receiver adds each finished off period to accumulatedTime, and getElapsedTime adds any period
 * still running.
 */
package app.bios

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.PowerManager

object ScreenStateTracker {
  private var accumulatedTime: Long = 0
  private var screenOffSince: Long? = null
  private var registered = false

  fun getElapsedTime(): Long {
    // For example, 5000 ms accumulated plus an ongoing 2000 ms off period returns 7000.
    val current = screenOffSince?.let { android.os.SystemClock.elapsedRealtime() - it } ?: 0L
    return accumulatedTime + current
  }

  fun register(context: Context) {
    // Repeat calls return early, so only one receiver is registered.
    if (registered) return
    registered = true
    val appContext = context.applicationContext

    val powerManager = appContext.getSystemService(Context.POWER_SERVICE) as? PowerManager
    if (powerManager?.isInteractive == false) {
      screenOffSince = android.os.SystemClock.elapsedRealtime()
    }

    val filter = IntentFilter().apply {
      addAction(Intent.ACTION_SCREEN_OFF)
      addAction(Intent.ACTION_SCREEN_ON)
    }
    appContext.registerReceiver(screenReceiver, filter)
  }

  private val screenReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      val now = android.os.SystemClock.elapsedRealtime()
      when (intent.action) {
        Intent.ACTION_SCREEN_OFF -> {
          // Repeated SCREEN_OFF broadcasts keep the earliest start time.
          if (screenOffSince == null) screenOffSince = now
        }
        Intent.ACTION_SCREEN_ON -> {
          screenOffSince?.let {
            accumulatedTime += now - it
          }
          screenOffSince = null
        }
      }
    }
  }
}
