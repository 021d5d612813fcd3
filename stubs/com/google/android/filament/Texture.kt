// Stand-in for Filament's Texture: keeps the texels of every mip level (and cubemap face) in memory.
package com.google.android.filament

import android.util.Half
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder

class Texture private constructor(
    val width: Int,
    val height: Int,
    val levels: Int,
    val sampler: Sampler,
    val format: InternalFormat,
    val usage: Int,
) {
    enum class Sampler(internal val faces: Int) { SAMPLER_2D(1), SAMPLER_CUBEMAP(6) }

    // Each format has four channels of 1 (8-bit) or 2 (half float) bytes.
    enum class InternalFormat(internal val channelBytes: Int) { RGBA16F(2), SRGB8_A8(1) }

    enum class Format { RGBA }

    enum class Type { UBYTE, HALF }

    class PixelBufferDescriptor @JvmOverloads constructor(
        @JvmField val storage: Buffer,
        @JvmField val format: Format,
        @JvmField val type: Type,
        @JvmField val alignment: Int = 1,
        @JvmField val left: Int = 0,
        @JvmField val top: Int = 0,
        @JvmField val stride: Int = 0,
        @JvmField val handler: Any? = null,
        @JvmField val callback: Runnable? = null,
    )

    class Builder {
        private var width = 1
        private var height = 1
        private var levels = 1
        private var sampler = Sampler.SAMPLER_2D
        private var format = InternalFormat.SRGB8_A8
        private var usage = 0

        fun width(width: Int) = apply { this.width = width }
        fun height(height: Int) = apply { this.height = height }
        fun levels(levels: Int) = apply { this.levels = levels }
        fun sampler(sampler: Sampler) = apply { this.sampler = sampler }
        fun format(format: InternalFormat) = apply { this.format = format }
        fun usage(usage: Int) = apply { this.usage = usage }

        // The level count is clamped to the full mip chain, down to 1 × 1.
        fun build(engine: Engine): Texture {
            val chain = 32 - Integer.numberOfLeadingZeros(maxOf(width, height))
            return engine.keep(Texture(width, height, levels.coerceIn(1, chain), sampler, format, usage))
        }
    }

    private val texelBytes = 4 * format.channelBytes

    // Per level: all faces one after another, rows top to bottom.
    internal val data = Array(levels) { ByteArray(levelWidth(it) * levelHeight(it) * sampler.faces * texelBytes) }

    internal fun levelWidth(level: Int) = maxOf(1, width shr level)

    internal fun levelHeight(level: Int) = maxOf(1, height shr level)

    fun setImage(engine: Engine, level: Int, buffer: PixelBufferDescriptor) =
        setImage(engine, level, 0, 0, 0, levelWidth(level), levelHeight(level), 1, buffer)

    // Copies a block of width × height × depth texels; for a cubemap, z is the face.
    fun setImage(
        engine: Engine,
        level: Int,
        xoffset: Int,
        yoffset: Int,
        zoffset: Int,
        width: Int,
        height: Int,
        depth: Int,
        buffer: PixelBufferDescriptor,
    ) {
        engine.check(this)
        // Rows are read tightly packed, in the texture's own texel size, from the buffer's
        // position at the time of the call. This stub ignores the descriptor's format, type,
        // alignment, left, top and stride and never runs its callback. Filament honours those
        // fields and calls the callback once it no longer needs the buffer.
        val source = (buffer.storage as ByteBuffer).duplicate()
        val w = levelWidth(level)
        val h = levelHeight(level)
        val row = ByteArray(width * texelBytes)
        for (z in 0 until depth) {
            for (y in 0 until height) {
                source.get(row)
                System.arraycopy(row, 0, data[level], (((zoffset + z) * h + yoffset + y) * w + xoffset) * texelBytes, row.size)
            }
        }
    }

    // Fills levels 1 and up, each texel the mean of the 2 × 2 it covers one level down.
    fun generateMipmaps(engine: Engine) {
        engine.check(this)
        for (level in 1 until levels) {
            val w = levelWidth(level)
            val h = levelHeight(level)
            val sw = levelWidth(level - 1)
            val sh = levelHeight(level - 1)
            for (face in 0 until sampler.faces) {
                for (y in 0 until h) {
                    for (x in 0 until w) {
                        for (channel in 0 until 4) {
                            var sum = 0f
                            for (d in 0 until 4) {
                                val sx = minOf(sw - 1, x * 2 + d % 2)
                                val sy = minOf(sh - 1, y * 2 + d / 2)
                                sum += channelAt(level - 1, ((face * sh + sy) * sw + sx) * 4 + channel)
                            }
                            setChannel(level, ((face * h + y) * w + x) * 4 + channel, sum / 4)
                        }
                    }
                }
            }
        }
    }

    // Channel [index] of [level] as a float: 0..255 for 8-bit formats.
    internal fun channelAt(level: Int, index: Int): Float =
        if (format.channelBytes == 1) {
            (data[level][index].toInt() and 0xff).toFloat()
        } else {
            Half.toFloat(ByteBuffer.wrap(data[level], index * 2, 2).order(ByteOrder.nativeOrder()).short)
        }

    private fun setChannel(level: Int, index: Int, value: Float) {
        if (format.channelBytes == 1) {
            data[level][index] = (value + 0.5f).toInt().coerceIn(0, 255).toByte()
        } else {
            ByteBuffer.wrap(data[level], index * 2, 2).order(ByteOrder.nativeOrder()).putShort(Half.toHalf(value))
        }
    }
}
