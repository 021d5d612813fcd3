/*
 * Draws four dots at the top, right, bottom and left of the view. The dot at selectedIndex is
 * filled, and the others are outlined in the same RGB with a fixed alpha. The index is fixed at
 * construction, so any value outside 0..3 leaves all four dots outlined.
 */
package app.bios

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import kotlin.math.max

// ===== 圆点选择器 =====
class CircleSelectorView(
    context: Context,
    private val selectedIndex: Int,
    private val color: Int,
) : View(context) {

    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { setColor(this@CircleSelectorView.color) }
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        setColor((this@CircleSelectorView.color and 0xFFFFFF) or 0x73000000)
    }

    override fun onDraw(canvas: Canvas) {
        val size = width.toFloat()
        val dotRadius = size * 0.17f
        val centerX = size / 2f
        val centerY = height / 2f
        // Dot centres sit radius from the middle, so the outer dots touch the view's edges. For
        // example, width 100 gives dotRadius 17 and radius 33, putting the left and right centres
        // at x 17 and 83.
        val radius = centerX - dotRadius
        strokePaint.strokeWidth = max(1f, size * 0.06f)

        val positions = listOf(
            centerX to centerY - radius,
            centerX + radius to centerY,
            centerX to centerY + radius,
            centerX - radius to centerY,
        )
        for ((i, pair) in positions.withIndex()) {
            val (px, py) = pair
            if (i == selectedIndex) {
                canvas.drawCircle(px, py, dotRadius, fillPaint)
            } else {
                // The radius shrinks by half the stroke width so each outline covers the same area
                // as a filled dot.
                canvas.drawCircle(
                    px, py, dotRadius - strokePaint.strokeWidth / 2f, strokePaint,
                )
            }
        }
    }
}
