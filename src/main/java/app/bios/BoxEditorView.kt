/*
 * Lets the user position two boxes over the view by touch or gamepad keys, with each box stored as
 * fractions of the view's width and height. Touch-down selects a box and chooses between moving
 * and resizing it, and keys act on the selected box. Both paths end in nudgeBox or resizeBox,
 * which keep the box inside the view, redraw it, and send a copy of the array to onChange.
 * Resizing keeps each box's pixel height at three quarters of its pixel width, and defaultBoxes
 * uses the same rule to build a starting pair for a given view size.
 */
package app.bios

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import kotlin.math.max
import kotlin.math.min

/** 拖动/改尺寸编辑两个归一化框。boxes 平铺 [x,y,w,h]×2，方向键微调、肩键切换选中框、X/Y 键缩放。 */
class BoxEditorView(
    context: Context,
    start: FloatArray,
    private val names: Pair<String, String>,
    private val onChange: (FloatArray) -> Unit
) : View(context) {

    /**
     * The array needs at least 8 entries: indices 0–3 are the box labelled names.first, and 4–7
     * are the box labelled names.second.
     */
    val boxes = start.copyOf()           // 平铺归一化 [x,y,w,h]，按4一组；onChange 回调也给副本
    /**
     * Only 0 or 1 is ever assigned here: L1/R1 toggles the value, and touch-down sets it to the
     * box that was hit.
     */
    var picked = 1   // 当前选中框
        private set
    private val density = resources.displayMetrics.density
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 2.5f * density }
    private val dashPaint = Paint(strokePaint).apply { pathEffect = DashPathEffect(floatArrayOf(10 * density, 7 * density), 0f) }
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textSize = 15 * density; typeface = Typeface.DEFAULT_BOLD; textAlign = Paint.Align.CENTER }
    /**
     * Stays at -1 while no drag is active, so ACTION_MOVE ignores the gesture; it is reset on UP
     * or CANCEL.
     */
    private var touched = -1   // index; resizing = handle drag
    private var resizing = false
    private var lastX = 0f; private var lastY = 0f

    /**
     * Returns false for unhandled keys so the caller can process them.
     */
    fun handleKey(key: Int): Boolean {
        when (key) {
            KeyEvent.KEYCODE_DPAD_LEFT -> nudgeBox(picked, -0.02f, 0f)
            KeyEvent.KEYCODE_DPAD_RIGHT -> nudgeBox(picked, 0.02f, 0f)
            // The vertical step is scaled by width/height so it covers the same pixels as a
            // horizontal step. On a 1000×500 view, 0.02×1000/500 = 0.04 of the height, which is 20
            // px, matching 0.02×1000. max(1, height) avoids dividing by zero before layout.
            KeyEvent.KEYCODE_DPAD_UP -> nudgeBox(picked, 0f, -0.02f * width / max(1, height))
            KeyEvent.KEYCODE_DPAD_DOWN -> nudgeBox(picked, 0f, 0.02f * width / max(1, height))
            KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_R1 -> { picked = 1 - picked; invalidate() }
            // Changes the width by 0.04; resizeBox then derives the height from it.
            KeyEvent.KEYCODE_BUTTON_X -> resizeBox(picked, -0.02f * 2)
            KeyEvent.KEYCODE_BUTTON_Y -> resizeBox(picked, 0.02f * 2)
            else -> return false
        }
        return true
    }

    private fun nudgeBox(idx: Int, dx: Float, dy: Float) {
        val o = idx * 4
        // Clamping x to [0, 1−w] and y to [0, 1−h] keeps the whole box inside the view.
        boxes[o] = (boxes[o] + dx).coerceIn(0f, 1f - boxes[o + 2])
        boxes[o + 1] = (boxes[o + 1] + dy).coerceIn(0f, 1f - boxes[o + 3])
        notifyBoxesChanged()
    }

    private fun notifyBoxesChanged() {
        invalidate()
        // A copy is passed, so the listener cannot alter the array this view draws from.
        onChange(boxes.copyOf())
    }

    private fun boxRect(i: Int): RectF {
        val o = i * 4
        return RectF(boxes[o] * width, boxes[o + 1] * height, (boxes[o] + boxes[o + 2]) * width, (boxes[o + 1] + boxes[o + 3]) * height)
    }

    /**
     * Only the width is taken from the input; the height is always recomputed so the pixel height
     * equals 0.75 × the pixel width.
     */
    private fun resizeBox(idx: Int, dw: Float) {
        // Aspect ratio needs a nonzero size, so nothing changes before layout.
        if (width == 0 || height == 0) return
        val ar = width.toFloat() / height
        val o = idx * 4
        val nw = (boxes[o + 2] + dw).coerceIn(0.15f, 1f)
        val nh = nw * ar * 0.75f
        // If the derived height exceeds the view, the height is capped at 1 and the width is taken
        // back from it. For example, at 1920×1080 (ar≈1.778) a width of 1 gives nh≈1.333, so the
        // box becomes 0.75 wide and 1 tall.
        val (fw, fh) = if (nh > 1f) { val s = 1f / (ar * 0.75f); s to 1f } else nw to nh
        // When the width is already at a limit, this returns early so there is no redraw and no
        // onChange call.
        if (kotlin.math.abs(fw - boxes[o + 2]) < 0.0001f) return
        boxes[o + 2] = fw; boxes[o + 3] = fh
        // After the box grows, its origin is pulled back so it still fits; max(0f, …) keeps the
        // clamp range valid.
        boxes[o] = boxes[o].coerceIn(0f, max(0f, 1f - fw))
        boxes[o + 1] = boxes[o + 1].coerceIn(0f, max(0f, 1f - fh))
        notifyBoxesChanged()
    }

    override fun onDraw(canvas: Canvas) {
        for (i in 0 until 2) {
            val r = boxRect(i)
            val sel = i == picked
            fillPaint.color = if (sel) 0x33FF7A5C else 0x22FFFFFF
            canvas.drawRect(r, fillPaint)
            if (sel) strokePaint.color = 0xFFFF7A5C.toInt() else { dashPaint.color = 0xCCFFFFFF.toInt() }
            canvas.drawRect(r, (if (sel) strokePaint else dashPaint))
            // Adding textSize/3 to the centre shifts the baseline down so the label looks
            // vertically centred.
            canvas.drawText(if (i == 0) names.first else names.second, r.centerX(), r.centerY() + textPaint.textSize / 3, textPaint)
            // corner handle
            val h = 16 * density
            // This square marks the resize corner; touches within a wider 40dp zone around it
            // start a resize.
            fillPaint.color = if (sel) 0xFFFF7A5C.toInt() else 0xCCFFFFFF.toInt()
            canvas.drawRect(r.right - h, r.bottom - h, r.right, r.bottom, fillPaint)
        }
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                touched = -1
                // The selected box is tested first so it wins where the boxes overlap, and each
                // box gets a 12dp margin to make it easier to hit.
                for (ri in listOf(picked, 1 - picked)) { val r = boxRect(ri); r.inset(-12 * density, -12 * density); if (r.contains(ev.x, ev.y)) { touched = ri; break } }
                if (touched >= 0) {
                    picked = touched; val r = boxRect(touched)
                    resizing = ev.x > r.right - 40 * density && ev.y > r.bottom - 40 * density
                }
                // Returning true on DOWN makes the view receive the following MOVE and UP events,
                // even when no box was hit.
                lastX = ev.x; lastY = ev.y; invalidate(); return true
            }
            MotionEvent.ACTION_MOVE -> if (touched >= 0) {
                val dxn = (ev.x - lastX) / width; val dyn = (ev.y - lastY) / height
                lastX = ev.x; lastY = ev.y
                // The larger of the horizontal pixel delta and the vertical delta × 4/3 (its width
                // equivalent under the 3:4 rule) is used. Dragging 30 px right and 30 px down
                // gives max(30, 40) = 40 px, divided by width.
                if (resizing) resizeBox(touched, max(dxn * width, dyn * height * 4f / 3f) / width)
                else nudgeBox(touched, dxn, dyn)
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> { touched = -1; return true }
        }
        return true
    }

    companion object {
        /**
         * With no usable size, the result is two full-width halves, top and bottom.
         */
        fun defaultBoxes(w: Int, h: Int): FloatArray {
            if (w <= 0 || h <= 0) return floatArrayOf(0f, 0f, 1f, 0.5f, 0f, 0.5f, 1f, 0.5f)
            val ar = w.toFloat() / h
            return if (ar > 1f) {
                // In landscape, the first box is at most 0.72 wide and no taller than the view,
                // and sits on the left, vertically centred. The second box fills at most the
                // remaining width and half the height, and is aligned to the bottom right. At
                // 1920×1080: s=0.72, h=0.96, y=0.02; s2=0.28, h2≈0.373, y2≈0.627.
                val s = min(0.72f, 1f / (ar * 0.75f)); val s2 = min(1f - s, 0.5f / (ar * 0.75f))
                floatArrayOf(0f, (1f - heightForWidth(ar, s)) / 2, s, heightForWidth(ar, s), s, 1f - heightForWidth(ar, s2), s2, heightForWidth(ar, s2))
            } else {
                // In portrait, the width is limited so each box is at most half the height; the
                // boxes are stacked to meet at 0.5. At 1080×1920 (ar 0.5625): s=1, nh≈0.422, so
                // the first box starts at y≈0.078.
                val s = min(1f, 0.5f / (ar * 0.75f)); val nh = heightForWidth(ar, s)
                val x = (1f - s) / 2
                floatArrayOf(x, 0.5f - nh, s, nh, x, 0.5f, s, nh)
            }
        }

        /**
         * Applies the same 0.75 pixel-ratio rule as resizeBox.
         */
        private fun heightForWidth(ar: Float, normalizedWidth: Float) = normalizedWidth * ar * 0.75f
    }

}
