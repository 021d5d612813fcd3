// Stand-in for Flutter's LifecycleChannel: sends the app's lifecycle state to Dart as the real one does.
package io.flutter.embedding.engine.systemchannels

import io.flutter.embedding.engine.dart.DartExecutor

class LifecycleChannel(private val dart: DartExecutor) {
    var state = "AppLifecycleState.inactive"
        private set

    fun appIsResumed() = send("AppLifecycleState.resumed")

    fun appIsPaused() = send("AppLifecycleState.paused")

    private fun send(next: String) {
        state = next
        dart.record("flutter/lifecycle", "state", next)
    }
}
