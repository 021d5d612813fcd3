/*
 * Calls fetchTurnip with a callback that ignores its Int argument. Then, on the UI thread, it
 * shows a failure notice if no driver came back, or applies the fetched driver's id.
 * InstallTurnipAction starts it on a separate thread.
 */
package com.bravitor.bravitor_app

import app.bios.GpuDriverManager
import app.bios.TextConverter

internal class DownloadCallback(private val activity: PlayerActivity) : () -> Unit {
    override fun invoke() {
        val driver = GpuDriverManager.fetchTurnip(
            activity,
            NoOpIntConsumer
        )
        activity.runOnUiThread {
            if (driver == null) {
                activity.showNotice(
                    TextConverter.convert("下载失败，检查网络后再试"),
                )
            } else {
                VersionApplier.apply(activity, driver.id)
            }
        }
    }
}
