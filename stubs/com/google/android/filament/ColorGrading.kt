// Stand-in for Filament's ColorGrading: the grading settings a view's post-processing applies.
package com.google.android.filament

/**
 * Only stores the builder's settings; the stub renderer never applies them.
 */
class ColorGrading private constructor(val toneMapper: ToneMapper, val contrast: Float, val saturation: Float) {
    class Builder {
        private var toneMapper: ToneMapper = ToneMapper.ACES()
        private var contrast = 1f
        private var saturation = 1f

        fun toneMapper(toneMapper: ToneMapper) = apply { this.toneMapper = toneMapper }
        fun contrast(contrast: Float) = apply { this.contrast = contrast }
        fun saturation(saturation: Float) = apply { this.saturation = saturation }

        fun build(engine: Engine): ColorGrading = engine.keep(ColorGrading(toneMapper, contrast, saturation))
    }
}
