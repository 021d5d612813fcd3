package com.bravitor.bravitor_app

import android.content.Intent
import app.bios.TextConverter

internal class OpenDocumentAction(private val activity: PlayerActivity) : () -> Unit {
    override fun invoke() {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("*/*")
        // REQUEST_DRIVER identifies this result when it returns. A device without a document
        // picker throws here, which shows a notice instead.
        runCatching { activity.startActivityForResult(intent, REQUEST_DRIVER) }
            .onFailure {
                activity.showNotice(
                    TextConverter.convert("这台设备打不开文件选择"),
                )
            }
    }
}
