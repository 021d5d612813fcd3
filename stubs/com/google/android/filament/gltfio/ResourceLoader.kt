// Stand-in for gltfio's ResourceLoader: decodes an asset's buffers (GLB chunk or data: URI), one per update when asynchronous; a renderable is drawn once all are in.
package com.google.android.filament.gltfio

import com.google.android.filament.Engine

class ResourceLoader(private val engine: Engine) {
    private var current: FilamentAsset? = null
    private var next = 0

    // False once the asset's source data has been released.
    fun asyncBeginLoad(asset: FilamentAsset): Boolean {
        if (asset.json == null) return false
        current = asset
        next = 0
        return true
    }

    fun asyncUpdateLoad() {
        val asset = current ?: return
        if (next < asset.bufferCount) asset.decodeBuffer(next++)
        if (next == asset.bufferCount) finish(asset)
    }

    fun asyncGetLoadProgress(): Float {
        val asset = current ?: return 1f
        return if (asset.bufferCount == 0) 1f else next.toFloat() / asset.bufferCount
    }

    fun loadResources(asset: FilamentAsset) {
        for (i in 0 until asset.bufferCount) asset.decodeBuffer(i)
        finish(asset)
    }

    // Geometry exists only when every buffer could be read.
    private fun finish(asset: FilamentAsset) {
        if (asset.buffers.any { it == null }) return
        val rm = engine.renderableManager
        for (entity in asset.renderableEntities) rm.get(rm.getInstance(entity)).loaded = true
    }
}
