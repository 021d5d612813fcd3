// Stand-in for Filament's TextureSampler: how a texture is filtered and wrapped.
package com.google.android.filament

class TextureSampler(
    val minFilter: MinFilter,
    val magFilter: MagFilter,
    val wrapMode: WrapMode,
) {
    enum class MinFilter { LINEAR_MIPMAP_LINEAR }
    enum class MagFilter { LINEAR }
    enum class WrapMode { CLAMP_TO_EDGE }

    var anisotropy = 1f
        private set

    fun setAnisotropy(anisotropy: Float) {
        this.anisotropy = anisotropy
    }
}
