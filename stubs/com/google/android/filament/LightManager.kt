// Stand-in for Filament's LightManager: the light components of entities, as built.
package com.google.android.filament

/**
 * Maps entities to built lights; the stub renderer never reads them.
 */
class LightManager internal constructor() {
    /**
     * Only DIRECTIONAL here; Filament also defines sun, point and spot types.
     */
    enum class Type { DIRECTIONAL }

    class ShadowOptions {
        @JvmField var mapSize = 1024
    }

    internal class Light(
        val type: Type,
        val color: FloatArray,
        val intensity: Float,
        val direction: FloatArray,
        val castShadows: Boolean,
        val shadowOptions: ShadowOptions,
    )

    internal val lights = HashMap<Int, Light>()

    class Builder(private val type: Type) {
        private val color = floatArrayOf(1f, 1f, 1f)
        private var intensity = 100_000f
        private val direction = floatArrayOf(0f, -1f, 0f)
        private var castShadows = false
        private var shadowOptions = ShadowOptions()

        fun color(r: Float, g: Float, b: Float) = apply { color[0] = r; color[1] = g; color[2] = b }
        fun intensity(intensity: Float) = apply { this.intensity = intensity }
        fun direction(x: Float, y: Float, z: Float) = apply { direction[0] = x; direction[1] = y; direction[2] = z }
        fun castShadows(enable: Boolean) = apply { castShadows = enable }
        fun shadowOptions(options: ShadowOptions) = apply { shadowOptions = options }

        fun build(engine: Engine, entity: Int) {
            engine.lightManager.lights[entity] =
                Light(type, color.copyOf(), intensity, direction.copyOf(), castShadows, shadowOptions)
        }
    }

    fun destroy(entity: Int) {
        lights.remove(entity)
    }
}
