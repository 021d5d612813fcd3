/*
 * Callback that calls the activity's gpuDriverPage on every invocation.
 */
package com.bravitor.bravitor_app

class GpuDriverPageRef(private val activity: PlayerActivity) : () -> Unit {

    override fun invoke() {
        activity.gpuDriverPage()
    }
}
