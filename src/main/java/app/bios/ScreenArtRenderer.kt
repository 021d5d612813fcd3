package app.bios

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader

// Renders a mask pack's artwork for a whole display, around the picture window.
object ScreenArtRenderer {

    /**
     * Shared by every render call. Keys combine pack id, directory mtime, asset name and screen
     * height, so one asset decoded for two screen heights takes two entries.
     */
    private val bitmapCache = HashMap<String, Bitmap>()

    /**
     * Renders `pack` filling `width`×`height`. `picture` is the picture window in
     * screen pixels. Returns null for an empty size, a pack without art or of an
     * unknown kind, or art that can't be loaded.
     */
    fun renderScreen(
        pack: MaskPackManager.MaskPack,
        width: Int,
        height: Int,
        picture: Rect,
    ): Bitmap? {
        if (width <= 0 || height <= 0) return null
        val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val json = pack.json ?: return null

        // Base fill in the pack colour (forced opaque), dark default otherwise.
        canvas.drawColor(
            MaskPackManager.parseColor(json.optString("fill"))?.let { it or 0xFF000000.toInt() }
                ?: 0xFF0B0D12.toInt(),
        )

        // The base fill is already painted at this point, but an unknown kind or a failed draw
        // still yields null rather than a fill-only bitmap.
        val ok = when (pack.kind) {
            "panel" -> drawPanel(pack, canvas, width, height, picture)
            "backdrop" -> drawBackdrop(pack, canvas, width, height, picture)
            else -> false
        }
        return if (ok) bmp else null
    }

    // -- backdrop ---------------------------------------------------------------

    /** The whole screen is one painting; the picture window sits over it. */
    private fun drawBackdrop(
        pack: MaskPackManager.MaskPack, canvas: Canvas, sw: Int, sh: Int, picture: Rect,
    ): Boolean {
        val json = pack.json ?: return false
        val image = json.optString("image")
        val art = loadBitmap(pack, image, sh) ?: return false

        // Scale to cover the screen, centred.
        val scale = maxOf(sw / art.width.toFloat(), sh / art.height.toFloat())
        val matrix = Matrix().apply {
            setScale(scale, scale)
            postTranslate((sw - art.width * scale) / 2f, (sh - art.height * scale) / 2f)
        }
        canvas.drawBitmap(art, matrix, Paint(Paint.FILTER_BITMAP_FLAG))

        // A soft shadow under the window and a faint bezel around it, scaled to
        // the screen height relative to 1080p.
        val win = RectF(picture)
        // At 2160 px tall, s = 2, so the shadow blur is 68 px and the bezel stroke is 5 px.
        val s = sh / 1080f
        // The rectangle starts 6s below the window's top but reaches 22s below its bottom, so the
        // shadow falls mostly under the window.
        canvas.drawRect(
            RectF(
                win.left - 4 * s, win.top + 6 * s, win.right + 4 * s, win.bottom + 22 * s,
            ),
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = 0xB0000000.toInt()
                // The 8 px floor only takes over below about 254 px of screen height.
                maskFilter = BlurMaskFilter((34f * s).coerceAtLeast(8f), BlurMaskFilter.Blur.NORMAL)
            },
        )
        // Negative insets grow the rectangle, which keeps the stroke just outside the window edge.
        val bezel = RectF(win).apply { inset(-2.5f * s, -2.5f * s) }
        canvas.drawRect(
            bezel,
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                strokeWidth = (2.5f * s).coerceAtLeast(1.5f)
                shader = LinearGradient(
                    0f, win.top, 0f, win.bottom,
                    0x70FFFFFF, 0x26FFFFFF, Shader.TileMode.CLAMP,
                )
            },
        )
        return true
    }

    // -- panel ------------------------------------------------------------------

    /**
     * Two artwork halves flank the picture window; the bars above and below it
     * are pack colour, with a lit lip at their edge when the pack has one.
     */
    private fun drawPanel(
        pack: MaskPackManager.MaskPack, canvas: Canvas, sw: Int, sh: Int, rect: Rect,
    ): Boolean {
        val json = pack.json ?: return false
        val leftImg = json.optString("left")
        val lb = loadBitmap(pack, leftImg, sh) ?: return false
        // An empty or absent "right" becomes null, which selects the mirrored left wing below.
        val rightImg = json.optString("right").ifEmpty { null }
        val rb = rightImg?.let { loadBitmap(pack, it, sh) }

        val artPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

        // Left wing → the strip before the window. When the pack has no right
        // image, the left one is mirrored instead.
        val wingLW = sh.toFloat() / lb.height * lb.width
        canvas.drawBitmap(lb, null, RectF(rect.left - wingLW, 0f, rect.left.toFloat(), sh.toFloat()), artPaint)

        // In the mirrored case, the right wing takes the left image's size.
        val wingRW = sh.toFloat() / (rb ?: lb).height * (rb ?: lb).width
        if (rb != null) {
            canvas.drawBitmap(rb, null, RectF(rect.right.toFloat(), 0f, rect.right + wingRW, sh.toFloat()), artPaint)
        } else {
            canvas.save()
            // Flipping about the wing's own centre keeps the mirrored image inside
            // rect.right..rect.right + wingRW.
            canvas.scale(-1f, 1f, rect.right + wingRW / 2f, sh / 2f)
            canvas.drawBitmap(lb, null, RectF(rect.right.toFloat(), 0f, rect.right + wingRW, sh.toFloat()), artPaint)
            canvas.restore()
        }

        // Darken whatever the wings leave uncovered at the screen edges.
        val gap = Paint().apply { color = 0x66000000 }
        if (rect.left - wingLW > 0f) canvas.drawRect(0f, 0f, rect.left - wingLW, sh.toFloat(), gap)
        if (rect.right + wingRW < sw) canvas.drawRect(rect.right + wingRW, 0f, sw.toFloat(), sh.toFloat(), gap)

        // Bars above and below the window, only when the window doesn't span
        // the full height.
        val lip = MaskPackManager.parseColor(json.optString("lip"))
        if (rect.top > 0 || rect.bottom < sh) {
            val fill = Paint().apply {
                color = MaskPackManager.parseColor(json.optString("fill"))?.let { it or 0xFF000000.toInt() }
                    ?: 0xFF0B0D12.toInt()
            }
            canvas.drawRect(
                rect.left.toFloat(), 0f, rect.right.toFloat(), rect.top.toFloat(),
                fill,
            )
            canvas.drawRect(
                rect.left.toFloat(), rect.bottom.toFloat(), rect.right.toFloat(), sh.toFloat(),
                fill,
            )

            // The lip: a sharp line over a blurred half-transparent glow, just
            // outside the window's top and bottom edges.
            if (lip != null) {
                val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = lip
                    strokeWidth = (sh / 400f).coerceAtLeast(2f)
                }
                val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    // Keeps the lip's RGB at half alpha.
                    color = 0x80000000.toInt() or (lip and 0x00FFFFFF)
                    strokeWidth = (sh / 160f).coerceAtLeast(4f)
                    maskFilter = BlurMaskFilter(
                        (sh / 90f).coerceAtLeast(6f), BlurMaskFilter.Blur.NORMAL,
                    )
                }
                // The lines sit 3 px outside the window edges. A line that would fall off-screen
                // is skipped.
                listOf(rect.top - 3f, rect.bottom + 3f).forEach { y ->
                    if (y >= 0f && y <= sh) {
                        // The glow is drawn first, so the sharp line lies on top of it.
                        canvas.drawLine(rect.left.toFloat(), y, rect.right.toFloat(), y, glowPaint)
                        canvas.drawLine(rect.left.toFloat(), y, rect.right.toFloat(), y, line)
                    }
                }
            }
        }
        return true
    }

    // -- bitmap loading --------------------------------------------------------

    /**
     * Decodes an asset subsampled by powers of two, no smaller than the screen
     * height needs. Results are cached; the cache is cleared once it holds
     * more than six entries.
     */
    private fun loadBitmap(pack: MaskPackManager.MaskPack, name: String, screenHeight: Int): Bitmap? {
        // The pack directory's mtime is part of the key, so a changed pack
        // with the same id doesn't get the old art from this cache.
        val key = "${pack.id}|${pack.dir?.lastModified()}|$name|$screenHeight"
        bitmapCache[key]?.let { return it }

        // First pass reads only the bounds, second pass decodes with the
        // chosen sample size; each opens its own stream.
        var sample = 1
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        pack.openAsset(name)?.use { BitmapFactory.decodeStream(it, null, opts) }
        // A non-positive height means the asset was missing or could not be decoded.
        if (opts.outHeight <= 0) return null
        var h = opts.outHeight
        // Doubles while the next halving still leaves at least screenHeight rows. Example: 4320
        // rows at a 1080 screen goes to 2, then 4 (1080 rows), and stops before 8 (540 rows).
        while (h / (sample * 2) >= screenHeight) sample *= 2

        val bmp = pack.openAsset(name)?.use { stream ->
            BitmapFactory.decodeStream(
                stream, null, BitmapFactory.Options().apply { inSampleSize = sample },
            )
        } ?: return null
        // The cache is cleared before inserting, so it holds at most seven entries. Dropped
        // bitmaps are only dereferenced, never recycled here.
        if (bitmapCache.size > 6) bitmapCache.clear()
        bitmapCache[key] = bmp
        return bmp
    }
}
