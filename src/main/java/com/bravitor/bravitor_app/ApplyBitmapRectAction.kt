/*
 * Shows the bitmap on the cover preview, sets the rectangle the cover starts from, then calls
 * onDone. The rectangle comes from the optional int array, or else from the activity root's
 * bounds.
 */
package com.bravitor.bravitor_app

import android.graphics.Bitmap
import android.graphics.RectF

class ApplyBitmapRectAction(
    private val cover: PlayerActivity.CoverPreviewView,
    private val activity: PlayerActivity,
    private val onDone: () -> Unit
) : (Pair<Bitmap, IntArray?>) -> Unit {
    override fun invoke(result: Pair<Bitmap, IntArray?>) {
        val (bmp, rect) = result
        cover.setBitmap(bmp)
        // rect is x, y, width, height; without a usable width the whole root is used.
        val start = if (rect != null && rect[2] > 0) {
            // For example, [10, 20, 100, 50] gives left 10, top 20, right 110, bottom 70.
            RectF(
                rect[0].toFloat(),
                rect[1].toFloat(),
                (rect[0] + rect[2]).toFloat(),
                (rect[1] + rect[3]).toFloat()
            )
        } else {
            val root = activity.root
            RectF(0f, 0f, root.width.toFloat(), root.height.toFloat())
        }
        cover.setStartRect(start)
        // onDone runs only after both the bitmap and the start rectangle are set.
        onDone.invoke()
    }
}
