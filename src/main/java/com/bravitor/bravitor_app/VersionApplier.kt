package com.bravitor.bravitor_app

import app.bios.GpuDriverManager
import app.bios.TextConverter

/**
 * Applies a GPU driver choice: a driver id, "auto", "" (the system driver) or the Turnip id. The
 * choice is recorded for this game and the core renders with it from the restart on.
 */
object VersionApplier {
    fun apply(activity: PlayerActivity, id: String) {
        activity.setGpuDriver(id)
        activity.restartRender()
        val name = when (id) {
            "auto" -> TextConverter.convert("自动")
            "" -> TextConverter.convert("系统驱动")
            else -> GpuDriverManager.findDriver(activity, id)?.name ?: id
        }
        activity.showNotice(TextConverter.convert("GPU 驱动：") + name)
        activity.refreshMenu()
    }
}
