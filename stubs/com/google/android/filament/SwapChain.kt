// Stand-in for Filament's SwapChain: the frame buffer drawn into, shown on its Surface when a frame ends.
package com.google.android.filament

import android.graphics.Bitmap
import android.view.Surface
import java.nio.ByteBuffer

class SwapChain internal constructor(private val surface: Any, internal val flags: Long) {
    internal var width = 0
        private set
    internal var height = 0
        private set
    // RGBA bytes, bottom row first as GL has it.
    internal var pixels = ByteArray(0)
        private set

    internal fun resize(w: Int, h: Int) {
        if (w == width && h == height) return
        width = w
        height = h
        pixels = ByteArray(w * h * 4)
    }

    // Posts the frame to the surface (an ImageReader's, for instance), top row first.
    internal fun present() {
        val target = surface as? Surface ?: return
        if (width == 0 || height == 0) return
        val rows = ByteArray(pixels.size)
        val stride = width * 4
        for (y in 0 until height) System.arraycopy(pixels, (height - 1 - y) * stride, rows, y * stride, stride)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(rows))
        val canvas = target.lockCanvas(null)
        canvas.drawBitmap(bitmap, 0f, 0f, null)
        target.unlockCanvasAndPost(canvas)
        bitmap.recycle()
    }
}
