// Stand-in for Filament's IndirectLight: image-based lighting from a reflections cubemap and irradiance harmonics.
package com.google.android.filament

/**
 * Keeps the builder's values; short harmonics are zero-padded here, where Filament rejects them.
 */
class IndirectLight private constructor(
    val reflections: Texture?,
    val bands: Int,
    val harmonics: FloatArray,
    val intensity: Float,
) {
    class Builder {
        private var reflections: Texture? = null
        private var bands = 0
        private var harmonics = FloatArray(0)
        private var intensity = 30_000f

        fun reflections(cubemap: Texture) = apply { reflections = cubemap }

        // bands² RGB coefficients.
        fun irradiance(bands: Int, sh: FloatArray) = apply {
            this.bands = bands
            harmonics = sh.copyOf(bands * bands * 3)
        }

        fun intensity(envIntensity: Float) = apply { intensity = envIntensity }

        fun build(engine: Engine): IndirectLight = IndirectLight(reflections, bands, harmonics, intensity)
    }
}
