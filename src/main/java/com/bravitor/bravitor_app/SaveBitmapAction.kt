package com.bravitor.bravitor_app

import android.graphics.Bitmap

import java.io.FileOutputStream

class SaveBitmapAction(
    private val bitmap: Bitmap?,
    private val activity: PlayerActivity,
    private val index: Int
) : () -> Unit {
    override fun invoke() {
        // No bitmap means no file is opened, so any existing thumbnail file stays.
        val bmp = bitmap ?: return
        // PNG is lossless, so the quality value 100 has no effect.
        FileOutputStream(activity.getThumbnailFile(index)).use { out ->
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out)
        }
    }
}
