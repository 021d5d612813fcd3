// Stand-in for Filament's Renderer: draws each renderable of a view as its projected bounding box, flat-coloured by its material, into the swap chain.
package com.google.android.filament

import android.os.Handler
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import kotlin.math.ceil
import kotlin.math.floor

/**
 * Works on the calling thread: readPixels copies run during endFrame's flush, just before the
 * buffer is presented.
 */
class Renderer internal constructor(private val engine: Engine) {
    class ClearOptions {
        @JvmField var clearColor = floatArrayOf(0f, 0f, 0f, 0f)
        @JvmField var clear = false
        @JvmField var discard = true
    }

    class FrameRateOptions {
        @JvmField var interval = 1f / 60f
        @JvmField var headRoomRatio = 0f
        @JvmField var scaleRate = 1f / 15f
        @JvmField var history = 15
    }

    class FrameInfo {
        @JvmField var frameId = 0
        // Nanoseconds the frame's drawing took.
        @JvmField var gpuFrameDuration = 0L
    }

    private var clearOptions = ClearOptions()
    private var frameRateOptions = FrameRateOptions()
    private var target: SwapChain? = null
    private var frameStart = 0L
    private var frameId = 0
    private var cleared = false
    // Newest first.
    private val history = ArrayDeque<FrameInfo>()

    fun getClearOptions(): ClearOptions = clearOptions

    fun setClearOptions(options: ClearOptions) {
        clearOptions = options
    }

    fun getFrameRateOptions(): FrameRateOptions = frameRateOptions

    /**
     * Only stored; nothing here paces frames or scales resolution by these options.
     */
    fun setFrameRateOptions(options: FrameRateOptions) {
        frameRateOptions = options
    }

    // The stand-in draws synchronously; a frame is skipped only while [busyFrames] says the GPU is behind.
    fun beginFrame(swapChain: SwapChain, frameTimeNanos: Long): Boolean {
        engine.check(this)
        engine.check(swapChain)
        if (busyFrames > 0) {
            busyFrames--
            return false
        }
        target = swapChain
        frameStart = System.nanoTime()
        cleared = false
        return true
    }

    fun render(view: View) {
        val chain = target ?: throw IllegalStateException("render() outside beginFrame()/endFrame()")
        val vp = view.viewport
        // Here the buffer is sized by the viewport, whereas Filament's swap chain takes the
        // surface's size.
        chain.resize(vp.left + vp.width, vp.bottom + vp.height)
        // Without clear the previous pixels stay, while Filament's default discard leaves them
        // undefined.
        if (!cleared && clearOptions.clear) {
            val color = ByteArray(4) { toByte(clearOptions.clearColor[it]) }
            for (i in chain.pixels.indices) chain.pixels[i] = color[i % 4]
        }
        cleared = true
        // Dynamic resolution never has to lower the scale below its maximum here.
        val scale = if (view.dynamicResolutionOptions.enabled) view.dynamicResolutionOptions.maxScale else 1f
        view.lastScale.fill(scale)
        val scene = view.scene ?: return
        val camera = view.camera ?: return
        val viewMatrix = camera.getViewMatrix(DoubleArray(16))
        val projection = camera.getProjectionMatrix(DoubleArray(16))
        val rm = engine.renderableManager
        val tm = engine.transformManager
        for (entity in scene.entities) {
            val instance = rm.getInstance(entity)
            if (instance == 0) continue
            val renderable = rm.get(instance)
            if (!renderable.loaded) continue
            val world = tm.getWorldTransform(tm.getInstance(entity), FloatArray(16))
            val rect = project(renderable.box, world, viewMatrix, projection, vp) ?: continue
            fill(chain, rect, colorOf(renderable), vp)
        }
    }

    // Copies the drawn pixels (origin bottom left) once the frame's commands have run.
    fun readPixels(xoffset: Int, yoffset: Int, width: Int, height: Int, buffer: Texture.PixelBufferDescriptor) {
        val chain = target ?: throw IllegalStateException("readPixels() outside beginFrame()/endFrame()")
        engine.queue {
            // Only a ByteBuffer with four bytes per pixel is handled; the descriptor's format and
            // type are ignored, whereas Filament converts to them.
            val out = buffer.storage as ByteBuffer
            val stride = if (buffer.stride == 0) width else buffer.stride
            for (row in 0 until height) {
                for (col in 0 until width) {
                    val x = xoffset + col
                    val y = yoffset + row
                    val at = ((buffer.top + row) * stride + buffer.left + col) * 4
                    for (c in 0 until 4) {
                        out.put(at + c, if (x < chain.width && y < chain.height) chain.pixels[(y * chain.width + x) * 4 + c] else 0.toByte())
                    }
                }
            }
            buffer.callback?.let { callback ->
                when (val handler = buffer.handler) {
                    is Handler -> handler.post(callback)
                    is Executor -> handler.execute(callback)
                    else -> callback.run()
                }
            }
        }
    }

    fun endFrame() {
        val chain = target ?: throw IllegalStateException("endFrame() without beginFrame()")
        engine.flushAndWait()
        chain.present()
        target = null
        // This duration is wall time from beginFrame to here, not a GPU timer as in Filament.
        history.addFirst(FrameInfo().also { it.frameId = ++frameId; it.gpuFrameDuration = System.nanoTime() - frameStart })
        while (history.size > 31) history.removeLast()
    }

    fun getFrameInfoHistory(outHistory: Array<FrameInfo>): Int {
        val count = minOf(outHistory.size, history.size)
        for (i in 0 until count) {
            outHistory[i].frameId = history[i].frameId
            outHistory[i].gpuFrameDuration = history[i].gpuFrameDuration
        }
        return count
    }

    // The box's eight corners in pixels: left, bottom, right, top; null when any lies behind the camera.
    private fun project(box: Box, world: FloatArray, view: DoubleArray, projection: DoubleArray, vp: Viewport): DoubleArray? {
        val rect = doubleArrayOf(Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE)
        for (corner in 0 until 8) {
            val p = TransformManager.transformPoint(
                world,
                box.center[0] + if (corner and 1 == 0) -box.halfExtent[0] else box.halfExtent[0],
                box.center[1] + if (corner and 2 == 0) -box.halfExtent[1] else box.halfExtent[1],
                box.center[2] + if (corner and 4 == 0) -box.halfExtent[2] else box.halfExtent[2],
            )
            val eye = DoubleArray(4) { row -> view[row] * p[0] + view[4 + row] * p[1] + view[8 + row] * p[2] + view[12 + row] }
            val clip = DoubleArray(4) { row -> (0 until 4).sumOf { projection[it * 4 + row] * eye[it] } }
            if (clip[3] <= 0) return null
            val x = vp.left + (clip[0] / clip[3] + 1) / 2 * vp.width
            val y = vp.bottom + (clip[1] / clip[3] + 1) / 2 * vp.height
            rect[0] = minOf(rect[0], x); rect[1] = minOf(rect[1], y)
            rect[2] = maxOf(rect[2], x); rect[3] = maxOf(rect[3], y)
        }
        return rect
    }

    private fun fill(chain: SwapChain, rect: DoubleArray, color: ByteArray, vp: Viewport) {
        val x0 = maxOf(vp.left, floor(rect[0]).toInt())
        val y0 = maxOf(vp.bottom, floor(rect[1]).toInt())
        val x1 = minOf(vp.left + vp.width, ceil(rect[2]).toInt())
        val y1 = minOf(vp.bottom + vp.height, ceil(rect[3]).toInt())
        for (y in y0 until y1) {
            for (x in x0 until x1) color.copyInto(chain.pixels, (y * chain.width + x) * 4)
        }
    }

    // baseColorFactor times the 1 × 1 mip of baseColorMap, premultiplied by alpha.
    private fun colorOf(renderable: RenderableManager.Renderable): ByteArray {
        val parameters = renderable.materials.firstOrNull()?.parameters ?: emptyMap()
        val rgba = (parameters["baseColorFactor"] as? FloatArray)?.copyOf() ?: floatArrayOf(1f, 1f, 1f, 1f)
        val map = (parameters["baseColorMap"] as? Pair<*, *>)?.first as? Texture
        if (map != null) {
            val top = map.levels - 1
            val scale = if (map.format.channelBytes == 1) 255f else 1f
            for (c in 0 until 4) rgba[c] *= map.channelAt(top, c) / scale
        }
        return ByteArray(4) { if (it == 3) toByte(rgba[3]) else toByte(rgba[it] * rgba[3]) }
    }

    private fun toByte(value: Float): Byte = (value.coerceIn(0f, 1f) * 255 + 0.5f).toInt().toByte()

    companion object {
        // How many of the next frames a busy GPU skips (a run or test sets it).
        @Volatile @JvmStatic var busyFrames = 0
    }
}
