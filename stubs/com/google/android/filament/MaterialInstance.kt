// Stand-in for Filament's MaterialInstance: the parameter values a primitive is drawn with.
package com.google.android.filament

class MaterialInstance internal constructor(initial: Map<String, Any>) {
    internal val parameters = HashMap(initial)

    fun setParameter(name: String, texture: Texture, sampler: TextureSampler) {
        parameters[name] = texture to sampler
    }
}
