// Stand-in for Filament's View: what to draw (scene, camera, viewport) and how (blending, anti-aliasing, grading, resolution).
package com.google.android.filament

class View internal constructor() {
    enum class BlendMode { OPAQUE, TRANSLUCENT }

    enum class AntiAliasing { NONE, FXAA }

    enum class QualityLevel { LOW, MEDIUM }

    class MultiSampleAntiAliasingOptions {
        @JvmField var enabled = false
        @JvmField var sampleCount = 4
    }

    class DynamicResolutionOptions {
        @JvmField var enabled = false
        @JvmField var homogeneousScaling = false
        @JvmField var minScale = 0.5f
        @JvmField var maxScale = 1f
        @JvmField var sharpness = 0.9f
        @JvmField var quality = QualityLevel.LOW
    }

    var scene: Scene? = null
    var camera: Camera? = null
    var viewport = Viewport(0, 0, 0, 0)
    var blendMode = BlendMode.OPAQUE
    var antiAliasing = AntiAliasing.FXAA
    var colorGrading: ColorGrading? = null
    var multiSampleAntiAliasingOptions = MultiSampleAntiAliasingOptions()
    /**
     * This stub stores the options as given. Filament sanitizes enabled options when they are set,
     * for example raising maxScale to at least minScale and capping it at 2.
     */
    var dynamicResolutionOptions = DynamicResolutionOptions()

    internal var shadowingEnabled = true
        private set
    internal var frontFaceWindingInverted = false
        private set

    // Scale of the last frame drawn, per axis.
    internal val lastScale = floatArrayOf(1f, 1f)

    fun setShadowingEnabled(enabled: Boolean) {
        shadowingEnabled = enabled
    }

    fun setFrontFaceWindingInverted(inverted: Boolean) {
        frontFaceWindingInverted = inverted
    }

    fun getLastDynamicResolutionScale(out: FloatArray): FloatArray = lastScale.copyInto(out)
}
