package com.bravitor.bravitor_app

import android.Manifest
import io.flutter.plugin.common.MethodChannel

/**
 * MicPlugin's way back into MainActivity: a mic permission request waits in its pendingResults
 * until onRequestPermissionsResult (code 7312) answers every waiting one.
 */
class MicCallback(private val activity: MainActivity) {
    fun request(result: MethodChannel.Result) {
        activity.pendingResults.add(result)
        // One dialog for all requests made while it is up.
        if (activity.pendingResults.size == 1) {
            activity.requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 7312)
        }
    }
}
