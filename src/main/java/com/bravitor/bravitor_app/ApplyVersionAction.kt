/*
 * When invoked, applies the given driver's id to the activity through VersionApplier.
 */
package com.bravitor.bravitor_app

import app.bios.GpuDriverManager

internal class ApplyVersionAction(
    private val driver: GpuDriverManager.Driver,
    private val activity: PlayerActivity
) : () -> Unit {
    override fun invoke(): Unit = VersionApplier.apply(activity, driver.id)
}
