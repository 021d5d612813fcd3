/*
 * Draws platform logos and the backdrops around a game picture, either into new ARGB bitmaps or
 * onto a canvas the caller supplies. Each platform code resolves to a PlatformSpec of styled text
 * runs and accent dots, or to a fallback built from the code itself. It can also carry a LabelInfo
 * with stripes, a label line and an indicator word, and an ACCENTS tint. The public render methods
 * paint a backdrop for the chosen mode, then measure the logo against the gaps around the picture
 * with artExtent and fitScale and place it through drawArt. Nearly every length is a multiple of
 * s, which is the shorter side divided by 720.
 */
package app.bios

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import kotlin.math.max
import kotlin.math.min

/**
 * Renders platform logos (text runs with optional accent dots, or a brand
 * bitmap) and the backdrops that frame a game picture.
 *
 * Rendering targets:
 *   * [drawPlatformArt(...)] draws a platform logo onto an existing canvas.
 *   * [renderBadge(...)] builds a backdrop that frames the picture and places
 *     the logo and the platform label around it.
 *   * [renderPlain(...)] builds the same kind of backdrop without logo or label.
 *   * [renderFrameOverlay(...)] builds a transparent shading layer for the picture.
 */
object PlatformBadgeRenderer {

    /** True if we have a logo defined for this platform code. */
    fun isSupported(platform: String): Boolean = findSpec(platform) != null

    /** Locates the [PlatformSpec] for a platform code. */
    private fun findSpec(platform: String): PlatformSpec? =
        BRANDS[platform] ?: EXTRA_BRANDS[platform]
            // Unknown platform: the code itself becomes the logo text.
            ?: platform.takeIf { it.isNotEmpty() }?.let {
                // Any non-empty code that is in neither map gets this spec. As a result, findSpec
                // and isSupported report a miss only for the empty string, and a made-up code
                // still renders as its own uppercased text.
                PlatformSpec(listOf(TextRun(it.uppercase(), WHITE, letterSpacing = 0.14f)))
            }

    /**
     * Sums the measured width of every run at the given base size. If there are dots, it adds a
     * 0.6·size lead-in and 0.62·size per dot. For example, four dots at size 20 add
     * (4·0.62+0.6)·20 = 61.6px. A spec with no runs and no dots measures 0.
     */
    private fun measureWidth(spec: PlatformSpec, size: Float): Float {
        var w = 0.0
        for (run in spec.runs) w += makeRunPaint(run, size).measureText(run.text)
        return w.toFloat() + if (spec.dots.isEmpty()) 0f else (spec.dots.size * 0.62f + 0.6f) * size
    }

    /**
     * Returns a base size whose artExtent is no larger than maxExtent. Because the result is a
     * plain ratio, an extent of 40 against a limit of 30 at size 26 gives 26·30/40 = 19.5. The
     * extent > 0 check keeps a zero extent from causing a division.
     */
    private fun fitScale(
        spec: PlatformSpec,
        brand: Bitmap?,
        size: Float,
        maxW: Float,
        maxExtent: Float,
    ): Float {
        // For text, the extent is the effective size after shrinking to maxW, not a pixel height.
        // For a brand bitmap, it is the drawn height.
        val extent = artExtent(spec, brand, size, maxW)
        if (extent > maxExtent && extent > 0f) return size * maxExtent / extent
        return size
    }

    /**
     * GB, GBC and GBA share this run, so changing it changes all three logos. Each call builds a
     * new TextRun.
     */
    private fun gameBoyRun() = TextRun("GAME BOY", WHITE, italic = true, letterSpacing = 0.04f)

    /** Width and height of [bitmap] drawn at [size], limited to [maxW]. */
    private fun fitBitmapSize(bitmap: Bitmap, size: Float, maxW: Float): Pair<Float, Float> {
        // Bitmaps narrower than 2.2:1 are drawn 2.6·size tall, and wider ones 1.8·size tall. For a
        // 300×100 bitmap (aspect 3) at size 20, that gives 54×36 before the maxW check.
        val aspect = bitmap.width.toFloat() / bitmap.height
        val h = size * (if (aspect < 2.2f) 2.6f else 1.8f)
        val w = h * aspect
        // If the width is over maxW, both sides shrink by the same factor. In the 300×100 example,
        // 108×36 with maxW 80 becomes 80×26.7.
        return if (w <= maxW) Pair(w, h) else Pair(maxW, h * (maxW / w))
    }

    /**
     * This is the value drawArt tests against its 13px floor and that renderBadge compares between
     * layouts. For text that fits, it is just size. For an empty spec the width is 0, so it still
     * returns size, and layout choices reserve room although drawRuns draws nothing.
     */
    private fun artExtent(spec: PlatformSpec, brand: Bitmap?, size: Float, maxW: Float): Float =
        brand?.let { fitBitmapSize(it, size, maxW).second }
            ?: measureWidth(spec, size).let { w -> if (w > maxW) size * maxW / w else size }

    /**
     * Horizontal footprint of the logo. drawRightAlignedArt uses it to turn a right edge into a
     * center.
     */
    private fun artSpan(spec: PlatformSpec, brand: Bitmap?, size: Float, maxW: Float): Float =
        brand?.let { fitBitmapSize(it, size, maxW).first }
            ?: measureWidth(spec, size).coerceAtMost(maxW)

    /**
     * Callers pass centerY as a text baseline, usually their visual middle plus 0.36·size. Text
     * runs are drawn on that baseline. A bitmap is instead centered 0.36·size above it, which
     * undoes the shift.
     */
    private fun drawArt(
        canvas: Canvas,
        spec: PlatformSpec,
        brand: Bitmap?,
        centerX: Float,
        centerY: Float,
        size: Float,
        maxW: Float,
        isLight: Boolean,
    ) {
        // A logo that would come out smaller than 13 (text size or bitmap height) is left out
        // entirely instead of being drawn illegibly.
        if (artExtent(spec, brand, size, maxW) < 13f) return
        if (brand == null) {
            drawRuns(canvas, spec, centerX, centerY, size, maxW, isLight)
            return
        }
        val (w, h) = fitBitmapSize(brand, size, maxW)
        // This subtracts the same 0.36·size the callers added, so bitmap and text logos land on
        // the same visual center.
        val baseline = centerY - 0.36f * size
        val dest = RectF(centerX - w / 2, baseline - h / 2, centerX + w / 2, baseline + h / 2)
        val paint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
        if (isLight) {
            // SRC_IN keeps the bitmap's alpha but replaces every color with the dark tone. A
            // light-colored brand image therefore stays readable on a light backdrop.
            paint.colorFilter = PorterDuffColorFilter(0xFF2A2A30.toInt(), PorterDuff.Mode.SRC_IN)
        }
        canvas.drawBitmap(brand, null, dest, paint)
    }

    /** Draws the art with its right edge at [rightX]. */
    private fun drawRightAlignedArt(
        canvas: Canvas,
        spec: PlatformSpec,
        brand: Bitmap?,
        rightX: Float,
        baseline: Float,
        size: Float,
        maxW: Float,
    ) {
        // With maxW 80 and a span of 80, the center lands 40px left of rightX, so the right edge
        // of the logo sits at rightX.
        val span = artSpan(spec, brand, size, maxW)
        drawArt(canvas, spec, brand, rightX - span / 2, baseline, size, maxW, false)
    }

    /** Draws the text runs centered on [centerX], shrunk to fit [maxW], followed by the accent dots. */
    private fun drawRuns(
        canvas: Canvas,
        spec: PlatformSpec,
        centerX: Float,
        y: Float,
        startSize: Float,
        maxW: Float,
        isLight: Boolean,
    ) {
        // The size shrinks by the ratio of maxW to the measured width. A width of 300 at size 24
        // against maxW 200 gives size 16, on the assumption that width scales roughly linearly
        // with text size.
        var size = startSize
        if (measureWidth(spec, size) > maxW) size *= maxW / measureWidth(spec, size)
        // Runs are laid left to right from this start x, so the whole run-plus-dots block is
        // centered on centerX.
        var x = centerX - measureWidth(spec, size) / 2
        for (run in spec.runs) {
            val paint = makeRunPaint(run, size)
            // Default white text turns dark on light backgrounds.
            if (isLight && run.color == WHITE) paint.color = 0xFF2A2A30.toInt()
            canvas.drawText(run.text, x, y, paint)
            // The next run starts where this one ends, so leading spaces in run text act as the
            // gaps between words.
            x += paint.measureText(run.text)
        }
        if (spec.dots.isNotEmpty()) {
            // Dots start 0.6·size after the last run, sit 0.33·size above the baseline, and are
            // spaced 0.62·size apart. Each has a radius of 0.2·size.
            var dotX = x + 0.6f * size
            val r = 0.2f * size
            for (dot in spec.dots) {
                // A new Paint is allocated for every dot.
                canvas.drawCircle(dotX + r, y - 0.33f * size, r, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = dot })
                dotX += 0.62f * size
            }
        }
    }

    /**
     * The final text size is the base size times the run's own multiplier. For example, a 0.86 run
     * at base 20 draws at 17.2. Letter spacing is in ems, as Android Paint defines it.
     */
    private fun makeRunPaint(run: TextRun, size: Float): Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = run.color
        textSize = size * run.size
        // Bold and italic map to the four standard sans-serif styles. Runs default to bold, so a
        // run marked italic only becomes BOLD_ITALIC.
        val typefaceStyle = when {
            run.bold && run.italic -> Typeface.BOLD_ITALIC
            run.bold -> Typeface.BOLD
            run.italic -> Typeface.ITALIC
            else -> Typeface.NORMAL
        }
        typeface = Typeface.create(Typeface.SANS_SERIF, typefaceStyle)
        letterSpacing = run.letterSpacing
    }

    /**
     * Draws only the backdrop for [mode], without logo or label text:
     * 1 = platform slab backdrop, 2 = dark fill, otherwise gradient backdrop
     * with a frame around [picture]. Returns null for an empty size.
     */
    fun renderPlain(
        platform: String,
        width: Int,
        height: Int,
        picture: Rect,
        mode: Int,
        accentOverride: Int?,
    ): Bitmap? {
        // The check runs before createBitmap, which would throw for a zero or negative dimension.
        if (width <= 0 || height <= 0) return null
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // The scale factor comes from the shorter side against 720. A 1920×1080 output gives s =
        // 1.5, so 24f·s means 36px.
        val s = min(width, height) / 720f

        when (mode) {
            1 -> {
                // With an empty spec and no brand there is no logo to place. Label color 0 is
                // fully transparent, so the indicator dot drawn by drawPlatform is invisible.
                // canvasMode false lets drawPlatform fall back to a plain frame when no slab fits.
                val empty = PlatformSpec(emptyList<TextRun>(), emptyList<Int>())
                drawPlatform(
                    canvas, platform, empty, null,
                    LabelInfo("", color = 0),
                    width, height, picture, s, accentOverride, false,
                )
            }
            // Solid near-black fill, with no frame and no logo.
            2 -> canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), Paint().apply { color = 0xFF050506.toInt() })
            else -> {
                // Gradient backdrop first, then the frame over it. The frame's black inner rect
                // also covers the picture area.
                drawBackground(canvas, width, height)
                drawFrame(canvas, picture, s)
            }
        }
        return bitmap
    }

    /**
     * Draws the platform logo centered on [centerX], at [startSize] or smaller
     * to fit [maxW]. Returns false for platforms without a definition.
     */
    fun drawPlatformArt(
        canvas: Canvas,
        platform: String,
        brand: Bitmap?,
        centerX: Float,
        centerY: Float,
        startSize: Float,
        maxW: Float,
        isLight: Boolean,
    ): Boolean {
        // findSpec misses only for an empty code, so this returns false only then.
        val spec = findSpec(platform) ?: return false
        drawArt(canvas, spec, brand, centerX, centerY, startSize, maxW, isLight)
        return true
    }

    /**
     * Builds a shading layer the size of the picture, meant to be drawn over it. refWidth and
     * refHeight are only used for the scale, so the edge bands match the s of a backdrop made at
     * those dimensions, not of this bitmap.
     */
    fun renderFrameOverlay(width: Int, height: Int, refWidth: Int, refHeight: Int): Bitmap? {
        if (width <= 0 || height <= 0) return null
        // s is derived from refWidth and refHeight, not from width and height. A zero ref size
        // gives s = 0, and the edge bands collapse to nothing.
        val s = min(refWidth, refHeight) / 720f
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val w = width.toFloat()
        val h = height.toFloat()
        // Dark vignette along the perimeter, deepest at the top and left.
        drawEdgeFade(canvas, 0f, 0f, 0f, 12f * s, 102, 0f, 0f, w, 12f * s)
        // Each call fades from black at the given alpha, at (x0,y0), to transparent at (x1,y1),
        // over the rect in the last four arguments. The bands are 12·s at the top (alpha 102), 9·s
        // on the left (77), and 6·s on the right and bottom (38 each).
        drawEdgeFade(canvas, 0f, 0f, 9f * s, 0f, 77, 0f, 0f, 9f * s, h)
        // For the right and bottom edges, the gradient runs from the outer edge inward, so the
        // darkest part is always at the border.
        drawEdgeFade(canvas, w, 0f, w - 6f * s, 0f, 38, w - 6f * s, 0f, w, h)
        drawEdgeFade(canvas, 0f, h, 0f, h - 6f * s, 38, 0f, h - 6f * s, w, h)
        // Glare: a diagonal highlight over the upper left.
        val glare = Paint(Paint.ANTI_ALIAS_FLAG)
        // The stops at 0.35 and 0.36 make the highlight end in a near-hard edge about a third of
        // the way along the diagonal, not a smooth fade. Beyond 0.36 the gradient clamps to full
        // transparency.
        glare.shader = LinearGradient(
            0f, 0f, w * 0.6f, h * 0.9f,
            intArrayOf(0x14FFFFFF, 0x08FFFFFF, 0x00FFFFFF),
            floatArrayOf(0f, 0.35f, 0.36f),
            Shader.TileMode.CLAMP,
        )
        // The glare covers the whole layer. Outside the gradient vector, CLAMP extends the end
        // colors.
        canvas.drawRect(0f, 0f, w, h, glare)
        return bitmap
    }

    /**
     * Draws the logo backdrop for a mode. It returns null for an empty platform code or an empty
     * size. The spec check runs first, before the size check. mode 1 always passes canvasMode =
     * true to drawPlatform, whatever canvasMode was given here.
     */
    fun renderBadge(
        platform: String,
        width: Int,
        height: Int,
        picture: Rect,
        brand: Bitmap?,
        mode: Int,
        accentOverride: Int?,
        canvasMode: Boolean,
    ): Bitmap? {
        // Only an empty platform code gets null here, because findSpec builds a fallback spec for
        // every other code.
        val spec = findSpec(platform) ?: return null
        // Without canvasMode the platform logo / brand art and the label line
        // are left out; stripes and the indicator dot stay.
        val drawSpec = if (canvasMode) spec else PlatformSpec(emptyList<TextRun>())
        // Without canvasMode the brand bitmap is dropped as well, so drawArt takes the text path
        // with an empty spec and draws nothing.
        val drawBrand = if (canvasMode) brand else null
        // Codes without a LABELS entry get no stripes, no label line, the default light word and
        // the default dot color.
        val baseInfo = LABELS[platform] ?: LabelInfo("")
        // Only the label line is blanked here. Stripes, the light word and the dot color are kept.
        val info = if (canvasMode) baseInfo else LabelInfo("", baseInfo.stripes, baseInfo.light, baseInfo.color)
        // For the zero-size check to apply, findSpec must already have succeeded.
        if (width <= 0 || height <= 0) return null
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // All proportions scale with the shorter side of the output.
        val s = min(width, height) / 720f

        // Modes other than 1 and 2 fall to the gradient layout below.
        when (mode) {
            // canvasMode = true makes drawPlatform always draw the slab and reserve up to 78·s
            // below the picture.
            1 -> {
                // Tinted platform backdrop with a slab around the picture.
                drawPlatform(
                    canvas, platform, drawSpec, drawBrand, info,
                    width, height, picture, s, accentOverride, canvasMode = true,
                )
            }
            // This mode only places the logo; it draws no label, stripes or dot.
            2 -> {
                // Dark backdrop, logo near the picture's bottom-right corner.
                drawWideLayout(canvas, drawSpec, drawBrand, width, height, picture, s)
            }
            else -> {
                // The rest of this branch picks one of four placements in order: the side gutters
                // with full label, the side gutters for handhelds, the top or bottom strip, or the
                // logo rotated in the left gutter.
                drawBackground(canvas, width, height)
                drawFrame(canvas, picture, s)
                // The logo goes into the top/bottom strip or a side gutter,
                // whichever fits it better.
                val gapTop = picture.top.toFloat()
                // The four gaps are the distances from the picture to each output edge. A picture
                // that overhangs an edge gives a negative gap.
                val gapBottom = (height - picture.bottom).toFloat()
                val gapLeft = picture.left.toFloat()
                val gapRight = (width - picture.right).toFloat()
                // A strip thinner than 24·s is not used for the logo.
                val gapBreathing = 24f * s
                val brandGap = 11f * s
                // Horizontal center of the right gutter. Stripes and the rotated label line are
                // centered on it.
                val rightRail = width - gapRight / 2f
                val sideSpace = min(gapLeft, gapRight)
                // Side layouts need both gutters to be at least 110·s, since one holds the logo
                // and the other the stripes.
                val hasSides = sideSpace >= 110f * s
                // The usable strip height after the 11·s gap that keeps the logo off the picture
                // edge.
                val roomy = maxOf(gapBottom, gapTop) - brandGap
                // With wide gutters on both sides, the left gutter wins unless
                // the top/bottom strip fits the logo at least as large.
                val stripMaxW = (picture.width() * 0.56f)
                // The starting size is 40% of the taller strip, capped at 26·s. fitScale then
                // shrinks it until the extent fits 85% of roomy.
                val startSize = minOf(maxOf(gapBottom, gapTop) * 0.4f, 26f * s)
                val stripSize = fitScale(drawSpec, drawBrand, startSize, stripMaxW, roomy * 0.85f)
                val stripExtent = artExtent(drawSpec, drawBrand, stripSize, stripMaxW)
                // The strip is usable when either strip is at least 24·s and the fitted logo would
                // still pass drawArt's 13px floor.
                val hasStrip = (gapBottom >= gapBreathing || gapTop >= gapBreathing) && stripExtent >= 13f
                // Even when a strip fits, the side gutter wins if a logo sized for it has a larger
                // extent. For example, at 1920×1080 with a centered 1440×1080 picture, s = 1.5:
                // both strips are 0, so hasStrip is false, and the 240px gutters clear 165, so the
                // side layout is taken.
                val useSideSpace = hasSides && (!hasStrip || artExtent(drawSpec, drawBrand, minOf(30f * s, gapLeft * 0.15f), gapLeft * 0.84f) > stripExtent)

                // Non-handheld platforms take this side layout. Handhelds in
                // COMPACT_BRAND_PLATFORMS use the next branch instead.
                if (useSideSpace && platform !in COMPACT_BRAND_PLATFORMS) {
                    // Logo at the top of the left gutter, stripes and label
                    // line in the right gutter, indicator dot bottom left.
                    val brandSize = minOf(30f * s, gapLeft * 0.14f)
                    // In the example above, brandSize is min(45, 33.6) = 33.6 and the logo is
                    // centered at x 120, near the top. The 0.36 term turns the wanted visual
                    // center into a baseline.
                    drawArt(canvas, drawSpec, drawBrand, gapLeft / 2f, 60f * s + brandSize * 0.36f, brandSize, gapLeft * 0.84f, false)
                    // withText = false here, because the label line is drawn upright at labelY
                    // just below instead of rotated.
                    drawLabelStripes(canvas, info, rightRail, height, gapRight, s, withText = false)
                    val labelY = height - 52f * s
                    // The label line is sized to at most 11·s or 8% of the right gutter.
                    // drawLabelText skips it below 8px.
                    drawLabelText(canvas, info.line, rightRail, labelY, minOf(brandGap, gapRight * 0.08f), Paint.Align.CENTER)
                    // The dot sits left of the gutter center, by up to 30% of the gutter or 60·s,
                    // on the same line as the label text.
                    drawLabelCircle(canvas, info, gapLeft / 2f - minOf(gapLeft * 0.3f, 60f * s), labelY, s, withText = true)
                } else if (useSideSpace) {
                    // Handhelds: logo near the bottom of the left gutter, stripes with the rotated label line on the right.
                    drawArt(canvas, drawSpec, drawBrand, gapLeft / 2f, height - 56f * s, minOf(32f * s, gapLeft * 0.15f), gapLeft * 0.84f, false)
                    // The dot sits 42·s above the logo's baseline at height − 56·s.
                    drawLabelCircle(canvas, info, gapLeft / 2f - minOf(gapLeft * 0.3f, 60f * s), height - 98f * s, s, withText = true)
                    // Here the label line is drawn rotated below the stripes in the right gutter.
                    drawLabelStripes(canvas, info, rightRail, height, gapRight, s, withText = true)
                } else if (hasStrip) {
                    // Ties go to the bottom strip.
                    val bottomStrip = gapBottom >= gapTop
                    val slabH = if (bottomStrip) gapBottom else gapTop
                    val midY = if (bottomStrip) {
                        // For the bottom strip, the middle is taken below the 11·s gap under the
                        // picture. For the top strip, it is half of what remains above the gap.
                        picture.bottom + brandGap + (slabH - brandGap) / 2f
                    } else {
                        (gapTop - brandGap) / 2f
                    }
                    // The logo is centered on the picture horizontally, at the size fitScale chose
                    // for this strip.
                    drawArt(canvas, drawSpec, drawBrand, picture.exactCenterX(), midY + 0.36f * stripSize, stripSize, stripMaxW, false)
                    // When the logo is in the bottom strip and the top strip is also at least
                    // 24·s, the top strip gets bars, label line and dot. Otherwise the dot and
                    // label share the logo's strip.
                    if (gapTop >= gapBreathing && bottomStrip) {
                        drawLabelBars(canvas, info, picture.left.toFloat(), picture.right.toFloat(), (gapTop - brandGap) / 2f, s, withCircle = true)
                    } else {
                        // Indicator dot at the left end, label line at the right end of the strip.
                        val circleX = picture.left + 18f * s
                        // The dot and label sit 18·s inside the picture's left and right edges, on
                        // the logo's midline.
                        drawLabelCircle(canvas, info, circleX, midY, s, withText = true)
                        // The label size is capped at 11·s or 26% of the strip height, so thin
                        // strips drop the text below 8px.
                        drawLabelText(canvas, info.line, picture.right - 18f * s, midY, minOf(brandGap, slabH * 0.26f), Paint.Align.RIGHT)
                    }
                } else if (gapLeft >= 44f * s) {
                    // Neither strip is usable: logo rotated in the left gutter.
                    val verticalSize = minOf(gapLeft * 0.3f, 20f * s)
                    // The rotated logo is only drawn, along with its dot and stripes, if it clears
                    // the 13px floor at up to 56% of the output height. Otherwise this layout adds
                    // nothing beyond backdrop and frame.
                    if (artExtent(drawSpec, drawBrand, verticalSize, height * 0.56f) >= 13f) {
                        canvas.save()
                        // A −90° turn about the gutter center makes the logo read bottom to top.
                        // The save and restore pair keeps the rotation from reaching the dot and
                        // stripes drawn after it.
                        canvas.rotate(-90f, gapLeft / 2f, height / 2f)
                        // Same size expression as verticalSize, repeated inline.
                        drawArt(canvas, drawSpec, drawBrand, gapLeft / 2f, height / 2f + 0.36f * minOf(gapLeft * 0.3f, 20f * s), minOf(gapLeft * 0.3f, 20f * s), height * 0.56f, false)
                        canvas.restore()
                        // The dot is placed near the top of the left gutter, above the rotated
                        // logo.
                        drawLabelCircle(canvas, info, gapLeft / 2f, 46f * s, s, withText = false)
                        drawLabelStripes(canvas, info, rightRail, height, gapRight, s, withText = true)
                    }
                }
            }
        }
        // In the strip layout, if no placement condition holds, only the backdrop and frame are
        // drawn.
        return bitmap
    }

    /** Fills the whole backdrop with a dark vertical gradient. */
    private fun drawBackground(canvas: Canvas, w: Int, h: Int) {
        // Vertical gradient from a slightly lighter top to a darker bottom.
        canvas.drawRect(0f, 0f, w.toFloat(), h.toFloat(), Paint().apply {
            // With CLAMP, anything past the gradient ends takes the end colors.
            shader = LinearGradient(0f, 0f, 0f, h.toFloat(), 0xFF16161A.toInt(), 0xFF0A0A0C.toInt(), Shader.TileMode.CLAMP)
        })
        // Soft diagonal light band.
        canvas.drawRect(0f, 0f, w.toFloat(), h.toFloat(), Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // The band peaks at 42% of the vector from the top-left toward (0.55w, h) and is
            // transparent before 25% and after 60%.
            shader = LinearGradient(0f, 0f, w * 0.55f, h.toFloat(),
                intArrayOf(0x00FFFFFF, 0x0DFFFFFF, 0x00FFFFFF),
                floatArrayOf(0.25f, 0.42f, 0.6f), Shader.TileMode.CLAMP)
        })
    }

    /** Rounded dark border with a faint outline around the picture, plus a black edge right outside it. */
    private fun drawFrame(canvas: Canvas, picture: Rect, s: Float) {
        // Outsets the picture rect by 9·s on each side to form the border.
        val border = RectF(picture)
        border.inset(-9f * s, -9f * s)
        val radius = 6f * s
        // Opaque fill first, then a faint 0x14-alpha outline over it.
        canvas.drawRoundRect(border, radius, radius, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF1F1F24.toInt() })
        canvas.drawRoundRect(border, radius, radius, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0x14FFFFFF
            style = Paint.Style.STROKE
            // Stroke width never drops below 1px, so the outline stays visible at small s.
            strokeWidth = max(1f, s)
        })
        val frame = RectF(picture)
        frame.inset(-2f * s, -2f * s)
        // Drawn last, this black rect covers the picture plus 2·s. Only a 7·s ring of the rounded
        // border stays visible around it.
        canvas.drawRect(frame, Paint().apply { color = 0xFF000000.toInt() })
    }

    /**
     * Backdrop tinted with the platform accent and a rounded slab around the
     * picture; the logo goes below the picture, below the slab or rotated to
     * its left, whichever has room. With [canvasMode] the slab reserves extra
     * room below the picture.
     */
    private fun drawPlatform(
        canvas: Canvas,
        platform: String,
        spec: PlatformSpec,
        brand: Bitmap?,
        info: LabelInfo,
        width: Int,
        height: Int,
        picture: Rect,
        s: Float,
        accentOverride: Int?,
        canvasMode: Boolean,
    ) {
        // Builds the tinted backdrop and the rounded slab, places the logo in the first spot that
        // has room, and adds a side dot.
        val w = width.toFloat()
        val h = height.toFloat()
        // The override color wins over the platform's accent. Platforms with neither get a dark
        // default.
        val accent = accentOverride ?: ACCENTS[platform] ?: 0xFF1C1C1F.toInt()
        // Weighted luminance above 0.55 counts as light. For example, 0xFFCFCBC2 gives
        // (207·0.299+203·0.587+194·0.114)/255 ≈ 0.80, so the logo outside the slab is drawn dark.
        val isLight = luminance(accent) > 0.55f
        canvas.drawRect(0f, 0f, w, h, Paint().apply {
            // The accent runs from 6% brighter at the top to 14% darker at the bottom. scaleColor
            // clamps each channel at 255.
            shader = LinearGradient(0f, 0f, 0f, h, scaleColor(accent, 1.06f), scaleColor(accent, 0.86f), Shader.TileMode.CLAMP)
        })
        canvas.drawRect(0f, 0f, w, h, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // A soft white glow from a point above the top edge, fading out over a radius equal to
            // the longer side.
            shader = RadialGradient(w * 0.3f, -h * 0.3f, max(w, h), 0x1FFFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP)
        })
        // The slab grows up to 34·s into each gap, leaving 10·s to the edge. With canvasMode the
        // bottom may grow up to 78·s to hold the logo.
        val margin = 34f * s
        val slab = RectF(
            picture.left - slabMargin(s, picture.left.toFloat(), margin),
            picture.top - slabMargin(s, picture.top.toFloat(), margin),
            picture.right + slabMargin(s, w - picture.right, margin),
            picture.bottom + slabMargin(s, h - picture.bottom, if (canvasMode) 78f * s else margin),
        )
        // Without canvasMode, if the slab cannot grow on either side horizontally, or on either
        // side vertically, only the frame is drawn and the logo step is skipped.
        if (!canvasMode && (slab.left >= picture.left && slab.right <= picture.right || slab.top >= picture.top && slab.bottom <= picture.bottom)) {
            // No room for a slab: just the frame around the picture.
            drawFrame(canvas, picture, s)
            return
        }
        val radius = 20f * s
        val shadowRect = RectF(slab)
        // The shadow is the slab shifted down 3·s and drawn first, so it shows only below the
        // slab.
        shadowRect.offset(0f, 3f * s)
        canvas.drawRoundRect(shadowRect, radius, radius, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x40000000 })
        canvas.drawRoundRect(slab, radius, radius, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = LinearGradient(0f, slab.top, 0f, slab.bottom, 0xFF18181C.toInt(), 0xFF0B0B0D.toInt(), Shader.TileMode.CLAMP)
        })
        canvas.drawRoundRect(slab, radius, radius, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // The outline is dark on light accents and faint white on dark ones.
            color = if (isLight) 0x33000000 else 0x1AFFFFFF
            style = Paint.Style.STROKE
            strokeWidth = max(1f, 1.5f * s)
        })
        // The frame is drawn after the slab, so it sits on top of it.
        drawFrame(canvas, picture, s)
        // How much of the slab lies below the picture. The logo prefers this band because it sits
        // on the dark slab.
        val below = slab.bottom - picture.bottom
        if (below >= 30f * s) {
            // Example with s = 1 and below = 78: size = min(24.96, 24) = 24, so the visual middle
            // is picture.bottom + 11 + 33.5.
            val size = min(0.32f * below, 24f * s)
            val gap = 11f * s
            // isLight is false because this logo sits on the dark slab, whatever the accent is.
            drawArt(canvas, spec, brand, picture.exactCenterX(), 0.36f * size + (picture.bottom + gap + (below - gap) / 2), size, slab.width() * 0.5f, false)
        } else {
            val under = h - slab.bottom
            // Next choice is the backdrop under the slab, where the logo uses the accent-aware
            // color.
            if (under >= 28f * s) {
                val size = min(under * 0.36f, 24f * s)
                drawArt(canvas, spec, brand, w / 2, 0.36f * size + (slab.bottom + under / 2), size, w * 0.5f, isLight)
            } else if (slab.left >= 44f * s) {
                canvas.save()
                val cx = slab.left / 2
                val cy = h / 2
                canvas.rotate(-90f, cx, cy)
                // Size is capped by the slab's corner radius, 20·s.
                val size = min(slab.left * 0.3f, radius)
                drawArt(canvas, spec, brand, cx, 0.36f * size + cy, size, h * 0.56f, isLight)
                canvas.restore()
            }
        }
        // Width of slab visible left of the picture. The dot goes there only when it is at least
        // 24·s.
        val sideGap = picture.left - slab.left
        if (sideGap >= 24f * s) {
            // Placed 30% down the picture, with no light word.
            drawLabelCircle(canvas, info, slab.left + sideGap / 2, picture.top + picture.height() * 0.3f, s, withText = false)
        }
    }

    /** How far the slab extends into a gap: the gap minus a small margin, within 0..[max]. */
    private fun slabMargin(s: Float, gap: Float, max: Float): Float =
        (gap - 10f * s).coerceIn(0f, max)

    /**
     * Uses the 0.299/0.587/0.114 luma weights on 0–255 channels, giving 0..1.
     */
    private fun luminance(color: Int): Float =
        (Color.red(color) * 0.299f + Color.green(color) * 0.587f + Color.blue(color) * 0.114f) / 255f

    /** Dark fill with the logo below the picture's right edge, or in the right gutter. */
    private fun drawWideLayout(
        canvas: Canvas,
        spec: PlatformSpec,
        brand: Bitmap?,
        width: Int,
        height: Int,
        picture: Rect,
        s: Float,
    ) {
        // Fills everything with near-black and then tries two logo placements. If neither fits,
        // only the fill remains.
        val w = width.toFloat()
        val h = height.toFloat()
        canvas.drawRect(0f, 0f, w, h, Paint().apply { color = 0xFF050506.toInt() })
        // A picture that reaches the bottom or right edge leaves 0 here.
        val below = h - picture.bottom
        val side = w - picture.right
        val gap = 24f * s
        // First choice is the band under the picture, with the logo ending 14·s inside the
        // picture's right edge.
        if (below >= gap) {
            val size = min(below * 0.36f, 20f * s)
            // The maximum width is 40% of the output, so long logos shrink.
            drawRightAlignedArt(canvas, spec, brand, picture.right - 14f * s, picture.bottom + below / 2 + 0.36f * size, size, w * 0.4f)
        } else if (side >= 60f * s) {
            // Otherwise the logo sits in the right gutter, 24·s from the edge and 30·s above the
            // bottom. The width limit leaves 40·s of the gutter free.
            drawRightAlignedArt(canvas, spec, brand, w - gap, h - 30f * s, min(0.14f * side, 22f * s), side - 40f * s)
        }
    }

    /**
     * alpha is shifted into the top byte of black, so 102 becomes 0x66000000. The fade ends fully
     * transparent.
     */
    private fun drawEdgeFade(
        canvas: Canvas, x0: Float, y0: Float, x1: Float, y1: Float,
        alpha: Int, left: Float, top: Float, right: Float, bottom: Float,
    ) {
        canvas.drawRect(left, top, right, bottom, Paint().apply {
            shader = LinearGradient(x0, y0, x1, y1, alpha shl 24, 0x00000000, Shader.TileMode.CLAMP)
        })
    }

    /** Vertical stripes in the right gutter, optionally with the label line rotated below them. */
    private fun drawLabelStripes(canvas: Canvas, info: LabelInfo, cx: Float, h: Int, gapRight: Float, s: Float, withText: Boolean) {
        // Stripes are 7·s apart and centered on cx. With two stripes at s = 1 they sit at cx − 3.5
        // and cx + 3.5. An empty list gives a negative span but draws nothing.
        val stripeSpan = (info.stripes.size - 1) * 7f * s
        info.stripes.forEachIndexed { i, c ->
            val x = cx - stripeSpan / 2f + i * 7f * s
            val w = 3f * s
            // Each stripe is 3·s wide with fully round ends. It runs from 12% to 62% of the output
            // height, at alpha 220.
            canvas.drawRoundRect(x - w / 2, h * 0.12f, x + w / 2, h * 0.62f, w / 2, w / 2,
                Paint(Paint.ANTI_ALIAS_FLAG).apply { color = c; alpha = 220 })
        }
        if (withText) {
            canvas.save()
            // Rotating +90° about the text point makes the label read top to bottom under the
            // stripes. restore keeps the rotation from reaching later drawing.
            canvas.rotate(90f, cx, h * 0.8f)
            drawLabelText(canvas, info.line, cx, h * 0.8f, minOf(11f * s, gapRight * 0.2f), Paint.Align.CENTER)
            canvas.restore()
        }
    }

    /** Draws [text] roughly vertically centered on [y]; skipped when empty or smaller than 8px. */
    private fun drawLabelText(canvas: Canvas, text: String, cx: Float, y: Float, textSize: Float, align: Paint.Align) {
        // Texts under 8px are not drawn at all.
        if (text.isEmpty() || textSize < 8f) return
        val paint = makeLabelPaint(textSize, align)
        // Shifting the baseline down 0.36·textSize puts the cap height roughly centered on y.
        canvas.drawText(text, cx, y + textSize * 0.36f, paint)
    }

    /**
     * Semi-transparent light bold sans-serif text with wide letter spacing, shared by every label
     * line and light word.
     */
    private fun makeLabelPaint(s: Float, align: Paint.Align): Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0x99EDEDEF.toInt()
        textSize = s
        typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        letterSpacing = 0.18f
        textAlign = align
    }

    /** Horizontal stripes between [left] and [right], split around the centered label line. */
    private fun drawLabelBars(canvas: Canvas, info: LabelInfo, left: Float, right: Float, y: Float, s: Float, withCircle: Boolean) {
        val textSize = 10f * s
        // The gap left for the label is its width plus 12·s padding on each side. With no label
        // the bars meet in the middle.
        val textGap = if (info.line.isEmpty()) 0f else makeLabelPaint(textSize, Paint.Align.CENTER).measureText(info.line) + 24f * s
        // Room for the indicator dot at the left end.
        val start = left + if (withCircle) 90f * s else 0f
        // The label is centered between where the bars start and the right end, not on the whole
        // picture width.
        val mid = (start + right) / 2
        info.stripes.forEachIndexed { i, c ->
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = c; alpha = 230 }
            // Bars are stacked 6·s apart and centered on y. With two stripes at s = 1, they sit at
            // y − 3 and y + 3, each 2.4 tall.
            val barY = y - (info.stripes.size - 1) * 3f * s + i * 6f * s
            val half = 1.2f * s
            canvas.drawRect(start, barY - half, mid - textGap / 2, barY + half, paint)
            canvas.drawRect(mid + textGap / 2, barY - half, right, barY + half, paint)
        }
        if (info.line.isNotEmpty()) drawLabelText(canvas, info.line, mid, y, textSize, Paint.Align.CENTER)
        // Uses the default withText = true, so the light word follows the dot.
        if (withCircle) drawLabelCircle(canvas, info, left + 18f * s, y, s)
    }

    /** Glowing indicator dot in the label color, optionally followed by the light word. */
    private fun drawLabelCircle(canvas: Canvas, info: LabelInfo, x: Float, y: Float, s: Float, withText: Boolean = true) {
        // The glow fades from the label color at alpha 0x77 in the center to the same color at
        // alpha 0 at 8·s.
        val glow = 8f * s
        canvas.drawCircle(x, y, glow, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = RadialGradient(x, y, glow, (info.color and 0xFFFFFF) or 0x77000000, info.color and 0xFFFFFF, Shader.TileMode.CLAMP)
        })
        // The solid core has a radius of 3·s. A color with zero alpha makes both glow and core
        // invisible.
        canvas.drawCircle(x, y, 3f * s, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = info.color })
        // The light word is drawn at 9·s, so it disappears when s is below about 0.89 (under 8px).
        if (withText) drawLabelText(canvas, info.light, 10f * s + x, y, 9f * s, Paint.Align.LEFT)
    }

    /** Scales every channel by [factor], clamped to 0..255, with full alpha. */
    private fun scaleColor(color: Int, factor: Float): Int =
        Color.argb(
            255,
            scaleChannel(factor, Color.red(color)),
            scaleChannel(factor, Color.green(color)),
            scaleChannel(factor, Color.blue(color)),
        )

    /**
     * Truncates toward zero before clamping, so 200·1.06 gives 212 and 250·1.06 gives 255.
     */
    private fun scaleChannel(factor: Float, channel: Int): Int =
        (channel * factor).toInt().coerceIn(0, 255)

    /**
     * Label data for a platform: the label line, stripe colors, the word beside the dot, and the
     * dot color.
     */
    private class LabelInfo(
        val line: String,
        val stripes: List<Int> = emptyList(),
        /** Word drawn next to the indicator dot. */
        val light: String = "POWER",
        val color: Int = 0xFFFF3B30.toInt(),
    )

    /**
     * Looked up by platform code in renderBadge. Codes missing here get LabelInfo("").
     */
    private val LABELS = mapOf(
        "GB" to LabelInfo("DOT MATRIX WITH STEREO SOUND", listOf(0xFF8B1E52.toInt(), 0xFF2B3A8C.toInt()), light = "BATTERY"),
        "GBC" to LabelInfo("1998 · 8-BIT", light = "POWER"),
        "GBA" to LabelInfo("2001 · 32-BIT", color = 0xFF4CFF7A.toInt()),
        "GG" to LabelInfo("1990 · 8-BIT", listOf(0xFFE4252D.toInt(), 0xFF2D6EE0.toInt())),
        "NGP" to LabelInfo("1998 · 16-BIT"),
        "NGPC" to LabelInfo("1999 · 16-BIT", listOf(0xFFF2C230.toInt())),
        "WS" to LabelInfo("1999 · 16-BIT"),
        "WSC" to LabelInfo("2000 · 16-BIT", listOf(0xFF8FB4FF.toInt())),
        "VB" to LabelInfo("1995 · 32-BIT", listOf(0xFFE0161B.toInt())),
        "POKEMINI" to LabelInfo("2001 · 8-BIT"),
        "LYNX" to LabelInfo("1989 · 16-BIT COLOR", listOf(0xFFE58A2B.toInt())),
        "PSP" to LabelInfo("2004 · PORTABLE", color = 0xFF4CFF7A.toInt()),
        "NDS" to LabelInfo("2004 · DUAL SCREEN", color = 0xFF4CFF7A.toInt()),
        "FC" to LabelInfo("1983 · 8-BIT", listOf(0xFFB8232B.toInt(), 0xFFE9C46A.toInt())),
        "SFC" to LabelInfo("1990 · 16-BIT", listOf(0xFF8A80C4.toInt(), 0xFF5E5490.toInt())),
        "MD" to LabelInfo("1988 · 16-BIT", listOf(0xFFE4252D.toInt())),
        "MDCD" to LabelInfo("1991 · CD-ROM", listOf(0xFFE4252D.toInt(), 0xFF2D6EE0.toInt())),
        "MD32X" to LabelInfo("1994 · 32-BIT", listOf(0xFFF2C230.toInt(), 0xFFE4252D.toInt())),
        "SMS" to LabelInfo("1985 · 8-BIT", listOf(0xFFE4252D.toInt())),
        "SG1000" to LabelInfo("1983 · 8-BIT", listOf(0xFFE4252D.toInt())),
        "PCE" to LabelInfo("1987 · 8/16-BIT", listOf(0xFFE8752A.toInt())),
        "PCECD" to LabelInfo("1988 · CD-ROM²", listOf(0xFFE8752A.toInt())),
        "SGFX" to LabelInfo("1989 · 16-BIT", listOf(0xFFE8752A.toInt())),
        "N64" to LabelInfo("1996 · 64-BIT", listOf(0xFFE23B2E.toInt(), 0xFFF5B800.toInt(), 0xFF2F9E44.toInt(), 0xFF2B5FD8.toInt())),
        "PS1" to LabelInfo("1994 · 32-BIT", listOf(0xFF3FAE8F.toInt(), 0xFFE0474C.toInt(), 0xFF4C7BE0.toInt(), 0xFFD96BC0.toInt())),
        "SATURN" to LabelInfo("1994 · 32-BIT", listOf(0xFF6E9BFF.toInt())),
        "DC" to LabelInfo("1998 · 128-BIT", listOf(0xFFF26B1D.toInt())),
        "3DO" to LabelInfo("1993 · 32-BIT", listOf(0xFFE9C46A.toInt())),
        "ATARI2600" to LabelInfo("1977 · 8-BIT", listOf(0xFFE58A2B.toInt(), 0xFFB5652A.toInt())),
        "ATARI5200" to LabelInfo("1982 · 8-BIT", listOf(0xFFE9C46A.toInt())),
        "ATARI7800" to LabelInfo("1986 · 8-BIT", listOf(0xFFE4252D.toInt())),
        "DOS" to LabelInfo("C:\\>_", listOf(0xFF3A6EA5.toInt())),
        "PICO8" to LabelInfo("FANTASY CONSOLE", listOf(0xFFFF004D.toInt(), 0xFF29ADFF.toInt())),
        "ARCADE" to LabelInfo("INSERT COIN", listOf(0xFFFF5BC8.toInt(), 0xFF3CE6FF.toInt()), light = "CREDIT", color = 0xFFFF5BC8.toInt()),
        "FBNEO" to LabelInfo("INSERT COIN", listOf(0xFFFF5BC8.toInt(), 0xFF3CE6FF.toInt()), light = "CREDIT", color = 0xFFFF5BC8.toInt()),
        "MAME" to LabelInfo("INSERT COIN", listOf(0xFFFF5BC8.toInt(), 0xFF3CE6FF.toInt()), light = "CREDIT", color = 0xFFFF5BC8.toInt()),
        "NEOGEO" to LabelInfo("MAX 330 MEGA", listOf(0xFFF2C230.toInt(), 0xFFE0474C.toInt()), light = "CREDIT"),
        "NAOMI" to LabelInfo("INSERT COIN", listOf(0xFF3CE6FF.toInt()), light = "CREDIT", color = 0xFF3CE6FF.toInt()),
    )

    /** Backdrop tint per platform for the slab layout. */
    private val ACCENTS = mapOf(
        "GB" to 0xFFCFCBC2.toInt(),
        "GBC" to 0xFF5E4C93.toInt(),
        "GBA" to 0xFF4B3F92.toInt(),
        "GG" to 0xFF242428.toInt(),
        "NGP" to 0xFFD8D3CB.toInt(),
        "NGPC" to 0xFF2E6FB7.toInt(),
        "WS" to 0xFFDCDCE2.toInt(),
        "WSC" to 0xFF3D8FD1.toInt(),
        "VB" to 0xFF1A1A1A.toInt(),
        "POKEMINI" to 0xFFE9E4DE.toInt(),
        "LYNX" to 0xFF1C1C1F.toInt(),
        "PSP" to 0xFF1A1A1E.toInt(),
        "NDS" to 0xFF2C2E35.toInt(),
        "FC" to 0xFF9A1E26.toInt(),
        "SFC" to 0xFFD2CFD8.toInt(),
        "MD" to 0xFF1C1C1F.toInt(),
        "MDCD" to 0xFF1C1C1F.toInt(),
        "MD32X" to 0xFF1C1C1F.toInt(),
        "SMS" to 0xFF1A1A1C.toInt(),
        "SG1000" to 0xFF1A1A1C.toInt(),
        "PCE" to 0xFFEDEDEA.toInt(),
        "PCECD" to 0xFFEDEDEA.toInt(),
        "SGFX" to 0xFF2B2D33.toInt(),
        "N64" to 0xFF2C2C30.toInt(),
        "PS1" to 0xFFC4C4C6.toInt(),
        "SATURN" to 0xFF1C1D22.toInt(),
        "DC" to 0xFFF1F1EF.toInt(),
        "3DO" to 0xFF1C1C1F.toInt(),
        "ATARI2600" to 0xFF3A2414.toInt(),
        "ATARI5200" to 0xFF1A1A1C.toInt(),
        "ATARI7800" to 0xFF1A1A1C.toInt(),
        "DOS" to 0xFFD9D3C4.toInt(),
        "ARCADE" to 0xFF15111C.toInt(),
        "FBNEO" to 0xFF15111C.toInt(),
        "MAME" to 0xFF15111C.toInt(),
        "NEOGEO" to 0xFF111113.toInt(),
        "NAOMI" to 0xFF15111C.toInt(),
    )

    // ── Platform specs ───────────────────────────────────────────────────

    private class TextRun(
        val text: String,
        val color: Int,
        val bold: Boolean = true,
        val italic: Boolean = false,
        val size: Float = 1f,
        val letterSpacing: Float = 0.06f,
    )

    /**
     * Logo definition: runs drawn in order on one baseline, then the dots.
     */
    private class PlatformSpec(
        val runs: List<TextRun>,
        // Optional accent dots drawn to the right of the runs.
        val dots: List<Int> = emptyList(),
    )

    /**
     * This must stay declared above BRANDS. Object properties initialize in textual order, and
     * BRANDS reads WHITE directly and through gameBoyRun while it is built. drawRuns also compares
     * against it to darken white runs.
     */
    private val WHITE = 0xFFEDEDEF.toInt()

    /** Handheld platforms; they skip the side gutter layout with the label line at the bottom. */
    private val COMPACT_BRAND_PLATFORMS = setOf("GB", "GBC", "GBA", "GG", "NGP", "NGPC", "WS", "WSC", "VB", "POKEMINI", "LYNX", "PSP", "NDS")

    /**
     * Checked before EXTRA_BRANDS. A code present here never reaches the fallback spec in
     * findSpec.
     */
    private val BRANDS: Map<String, PlatformSpec> = mapOf(
        "GB" to PlatformSpec(listOf(gameBoyRun())),
        "GBC" to PlatformSpec(listOf(
            gameBoyRun(),
            TextRun(" C", 0xFFE4252D.toInt(), italic = true),
            TextRun("O", 0xFF9B59C9.toInt(), italic = true),
            TextRun("L", 0xFF3FA535.toInt(), italic = true),
            TextRun("O", 0xFFF6C700.toInt(), italic = true),
            TextRun("R", 0xFF2D8BE0.toInt(), italic = true),
        )),
        "GBA" to PlatformSpec(listOf(
            gameBoyRun(),
            TextRun("  ADVANCE", WHITE, bold = false, size = 0.86f, letterSpacing = 0.28f),
        )),
        "GG" to PlatformSpec(listOf(TextRun("GAME GEAR", WHITE, italic = true, letterSpacing = 0.1f), ), dots = listOf(0xFFE4252D.toInt(), 0xFF2D6EE0.toInt())),
        "NGP" to PlatformSpec(listOf(
            TextRun("NEOGEO", WHITE, italic = true),
            TextRun(" POCKET", 0xFFB7BAC2.toInt(), bold = false, size = 0.86f, letterSpacing = 0.2f),
        )),
        "NGPC" to PlatformSpec(listOf(
            TextRun("NEOGEO", WHITE, italic = true),
            TextRun(" POCKET", 0xFFB7BAC2.toInt(), bold = false, size = 0.86f, letterSpacing = 0.2f),
            TextRun(" COLOR", 0xFFF2C230.toInt(), italic = true, size = 0.86f),
        )),
        "WS" to PlatformSpec(listOf(
            TextRun("Wonder", WHITE, italic = true, letterSpacing = 0.02f),
            TextRun("Swan", 0xFF8FB4FF.toInt(), italic = true, letterSpacing = 0.02f),
        )),
        "WSC" to PlatformSpec(listOf(
            TextRun("Wonder", WHITE, italic = true, letterSpacing = 0.02f),
            TextRun("Swan", 0xFF8FB4FF.toInt(), italic = true, letterSpacing = 0.02f),
            TextRun(" Color", 0xFFF2C230.toInt(), italic = true, size = 0.86f, letterSpacing = 0.02f),
        )),
        "VB" to PlatformSpec(listOf(TextRun("VIRTUAL BOY", 0xFFE0161B.toInt(), italic = true, letterSpacing = 0.1f), )),
        "POKEMINI" to PlatformSpec(listOf(
            TextRun("pokémon", WHITE, letterSpacing = 0.02f),
            TextRun(" mini", 0xFFE4252D.toInt(), letterSpacing = 0.02f),
        )),
        "LYNX" to PlatformSpec(listOf(TextRun("LYNX", 0xFFE58A2B.toInt(), italic = true, letterSpacing = 0.24f), )),
        "PSP" to PlatformSpec(listOf(
            TextRun("PSP", 0xFFB7BAC2.toInt(), size = 1.15f, letterSpacing = 0.5f),
        )),
        "NDS" to PlatformSpec(listOf(
            TextRun("NINTENDO", WHITE, bold = false, letterSpacing = 0.2f),
            TextRun(" DS", WHITE, italic = true, size = 1.1f),
        )),
        "FC" to PlatformSpec(listOf(TextRun("FAMILY COMPUTER", 0xFFE9C46A.toInt(), letterSpacing = 0.14f), ), dots = listOf(0xFFB8232B.toInt())),
        "SFC" to PlatformSpec(listOf(TextRun("SUPER FAMICOM", WHITE, letterSpacing = 0.12f), ), dots = listOf(
            0xFFD1343A.toInt(), 0xFFF2C33A.toInt(), 0xFF2C6FD0.toInt(), 0xFF3A9A4A.toInt())),
        "MD" to PlatformSpec(listOf(
            TextRun("MEGA DRIVE", WHITE, italic = true, letterSpacing = 0.12f),
            TextRun("  16-BIT", 0xFFE4252D.toInt(), size = 0.7f, letterSpacing = 0.2f),
        )),
        "MDCD" to PlatformSpec(listOf(
            TextRun("MEGA-CD", WHITE, italic = true, letterSpacing = 0.12f),
        )),
        "MD32X" to PlatformSpec(listOf(
            TextRun("32X", 0xFFF2C230.toInt(), italic = true, size = 1.15f, letterSpacing = 0.1f),
        )),
        "SMS" to PlatformSpec(listOf(TextRun("MASTER SYSTEM", WHITE, italic = true, letterSpacing = 0.12f), ), dots = listOf(0xFFE4252D.toInt())),
        "SG1000" to PlatformSpec(listOf(TextRun("SG-1000", WHITE, italic = true, letterSpacing = 0.12f), ), dots = listOf(0xFFE4252D.toInt())),
        "PCE" to PlatformSpec(listOf(TextRun("PC ENGINE", WHITE, letterSpacing = 0.14f), ), dots = listOf(0xFFE8752A.toInt())),
        "PCECD" to PlatformSpec(listOf(
            TextRun("PC ENGINE", WHITE, letterSpacing = 0.14f),
            TextRun("  CD-ROM²", 0xFFE8752A.toInt(), size = 0.8f, letterSpacing = 0.12f),
        )),
        "SGFX" to PlatformSpec(listOf(TextRun("SuperGrafx", WHITE, italic = true, letterSpacing = 0.06f), ), dots = listOf(0xFFE8752A.toInt())),
        "N64" to PlatformSpec(listOf(
            TextRun("NINTENDO", WHITE, bold = false, letterSpacing = 0.2f),
            TextRun(" 6", 0xFFE23B2E.toInt(), italic = true, size = 1.2f),
            TextRun("4", 0xFF2F9E44.toInt(), italic = true, size = 1.2f),
        ), dots = listOf(0xFFE23B2E.toInt(), 0xFFF5B800.toInt(), 0xFF2F9E44.toInt(), 0xFF2B5FD8.toInt())),
        "PS1" to PlatformSpec(listOf(TextRun("PlayStation", WHITE, letterSpacing = 0.04f), ), dots = listOf(
            0xFF3FAE8F.toInt(), 0xFFE0474C.toInt(), 0xFF4C7BE0.toInt(), 0xFFD96BC0.toInt())),
        "SATURN" to PlatformSpec(listOf(
            TextRun("SEGA ", 0xFF6E9BFF.toInt(), italic = true, letterSpacing = 0.06f),
            TextRun("SATURN", WHITE, letterSpacing = 0.22f),
        )),
        "DC" to PlatformSpec(listOf(TextRun("Dreamcast", WHITE, bold = false, letterSpacing = 0.06f), ), dots = listOf(0xFFF26B1D.toInt())),
        "3DO" to PlatformSpec(listOf(TextRun("3DO", WHITE, italic = true, size = 1.15f, letterSpacing = 0.06f), )),
        "ATARI2600" to PlatformSpec(listOf(
            TextRun("ATARI", 0xFFE58A2B.toInt(), letterSpacing = 0.3f),
            TextRun("  2600", WHITE, bold = false, letterSpacing = 0.14f),
        )),
        "ATARI5200" to PlatformSpec(listOf(
            TextRun("ATARI", 0xFFE9C46A.toInt(), letterSpacing = 0.3f),
            TextRun("  5200", WHITE, bold = false, letterSpacing = 0.14f),
        )),
        "ATARI7800" to PlatformSpec(listOf(
            TextRun("ATARI", 0xFFE4252D.toInt(), letterSpacing = 0.3f),
            TextRun("  7800", WHITE, bold = false, letterSpacing = 0.14f),
        )),
        "DOS" to PlatformSpec(listOf(TextRun("MS-DOS", WHITE, letterSpacing = 0.14f), )),
        "PICO8" to PlatformSpec(listOf(TextRun("PICO-8", 0xFFFF004D.toInt(), letterSpacing = 0.14f), )),
        "ARCADE" to PlatformSpec(listOf(TextRun("ARCADE", 0xFFFF5BC8.toInt(), italic = true, letterSpacing = 0.24f), )),
        "FBNEO" to PlatformSpec(listOf(TextRun("ARCADE", 0xFFFF5BC8.toInt(), italic = true, letterSpacing = 0.24f), )),
        "MAME" to PlatformSpec(listOf(TextRun("ARCADE", 0xFFFF5BC8.toInt(), italic = true, letterSpacing = 0.24f), )),
        "NEOGEO" to PlatformSpec(listOf(TextRun("NEO·GEO", WHITE, italic = true, letterSpacing = 0.1f), ), dots = listOf(0xFFF2C230.toInt())),
        "NAOMI" to PlatformSpec(listOf(TextRun("NAOMI", WHITE, letterSpacing = 0.3f), ), dots = listOf(0xFF3CE6FF.toInt())),
    )

    /**
     * Built on first use, that is, the first findSpec call whose code is missing from BRANDS.
     * These codes have no LABELS or ACCENTS entries, so they get default labels and the default
     * tint.
     */
    private val EXTRA_BRANDS: Map<String, PlatformSpec> by lazy { mapOf(
        "GAMEWATCH" to PlatformSpec(listOf(TextRun("GAME & WATCH", WHITE, italic = true, letterSpacing = 0.08f), )),
        "NEOCD" to PlatformSpec(listOf(
            TextRun("NEO·GEO", WHITE, italic = true, letterSpacing = 0.1f),
            TextRun("  CD", 0xFFF2C230.toInt(), size = 0.86f),
        )),
        "PCFX" to PlatformSpec(listOf(TextRun("PC-FX", WHITE, letterSpacing = 0.14f), )),
        "N3DS" to PlatformSpec(listOf(
            TextRun("NINTENDO", WHITE, bold = false, letterSpacing = 0.2f),
            TextRun(" 3DS", WHITE, italic = true, size = 1.1f),
        )),
    ) }

}
