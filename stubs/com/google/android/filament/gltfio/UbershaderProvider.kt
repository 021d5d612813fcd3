// Stand-in for gltfio's UbershaderProvider: hands out the material instances glTF primitives are drawn with.
package com.google.android.filament.gltfio

import com.google.android.filament.Engine
import com.google.android.filament.MaterialInstance

class UbershaderProvider(private val engine: Engine) {
    internal fun createMaterialInstance(baseColorFactor: FloatArray): MaterialInstance =
        MaterialInstance(mapOf("baseColorFactor" to baseColorFactor))
}
