// Stand-in for gltfio's Gltfio: loads the native library (gltfio with Filament) before any engine is created.
package com.google.android.filament.gltfio

import com.google.android.filament.Engine

object Gltfio {
    @JvmStatic
    fun init() {
        Engine.nativeLoaded = true
    }
}
