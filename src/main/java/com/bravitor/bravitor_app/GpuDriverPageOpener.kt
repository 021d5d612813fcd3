/*
 * Callback that opens a page whose action is GpuDriverPageRef.
 */
package com.bravitor.bravitor_app

class GpuDriverPageOpener(private val activity: PlayerActivity) : () -> Unit {

    override fun invoke() {
        activity.openPage(GpuDriverPageRef(activity))
    }
}
