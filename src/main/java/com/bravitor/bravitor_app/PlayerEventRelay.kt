package com.bravitor.bravitor_app

import io.flutter.plugin.common.MethodChannel

/** Hands the player's events to Dart on the channel it was built with ("bravitor/player_events"). */
class PlayerEventRelay(private val channel: MethodChannel) {
    fun send(event: String, arguments: Any?) {
        channel.invokeMethod(event, arguments)
    }
}
