package com.bravitor.bravitor_app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import io.flutter.plugin.common.MethodChannel

/**
 * Registered for the charger being plugged in or out: tells Dart "power" with {"charging": Boolean}
 * on the channel it was built with ("bravitor/device").
 */
class DeviceEventRelay(private val channel: MethodChannel) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_POWER_CONNECTED -> channel.invokeMethod("power", mapOf("charging" to true))
            Intent.ACTION_POWER_DISCONNECTED -> channel.invokeMethod("power", mapOf("charging" to false))
        }
    }
}
