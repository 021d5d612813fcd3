/*
 * If a driver is given, applies the fixed "turnip-26.2.7" id. Otherwise it shows a download notice
 * and starts DownloadCallback on a new thread, which fetches the driver and applies it.
 */
package com.bravitor.bravitor_app

import app.bios.GpuDriverManager
import app.bios.TextConverter
import kotlin.concurrent.thread

internal class InstallTurnipAction(
    private val driver: GpuDriverManager.Driver?,
    private val activity: PlayerActivity
) : () -> Unit {
    override fun invoke() {
        if (driver != null) {
            VersionApplier.apply(activity, "turnip-26.2.7")
        } else {
            activity.showNotice(
                TextConverter.convert("正在下载 Turnip…"),
            )
            thread(block = DownloadCallback(activity))
        }
    }
}
