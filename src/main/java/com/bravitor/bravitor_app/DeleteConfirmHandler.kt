package com.bravitor.bravitor_app

import app.bios.GpuDriverManager
import app.bios.TextConverter

internal class DeleteConfirmHandler(
    private val selectedName: String,
    private val driver: GpuDriverManager.Driver,
    private val activity: PlayerActivity
) : (Int) -> Unit {
    override fun invoke(choice: Int) {
        // A negative choice deletes the driver, and any other choice applies it. When deleting the
        // selected driver, the default driver is chosen first.
        if (choice < 0) {
            if (selectedName == driver.id) {
                activity.setGpuDriver(activity.defaultGpuDriver())
            }
            GpuDriverManager.deleteDriver(activity, driver.id)
            activity.showNotice(
                TextConverter.convert("已删除「" + driver.name + "」"),
            )
            activity.refreshMenu()
        } else {
            VersionApplier.apply(activity, driver.id)
        }
    }
}
