// Stand-in for gltfio's FilamentAsset: the entities made from one glTF's nodes, their names and the asset's bounding box.
package com.google.android.filament.gltfio

import com.google.android.filament.Box
import org.json.JSONObject
import java.util.Base64

class FilamentAsset internal constructor(
    val root: Int,
    // One per node, in the order the scene's hierarchy was walked.
    val entities: IntArray,
    val renderableEntities: IntArray,
    val boundingBox: Box,
    private val names: Map<Int, String>,
    // The glTF JSON and the GLB binary chunk, until released.
    internal var json: JSONObject?,
    internal var bin: ByteArray?,
) {
    internal val bufferCount = json?.optJSONArray("buffers")?.length() ?: 0
    internal val buffers = arrayOfNulls<ByteArray>(bufferCount)

    fun getName(entity: Int): String? = names[entity]

    fun getFirstEntityByName(name: String): Int = entities.firstOrNull { names[it] == name } ?: 0

    fun releaseSourceData() {
        json = null
        bin = null
    }

    // Buffer [index] from the GLB chunk or a data: URI; null for an external file or once released.
    internal fun decodeBuffer(index: Int) {
        val buffer = json?.optJSONArray("buffers")?.optJSONObject(index) ?: return
        val uri = buffer.optString("uri", "")
        buffers[index] = when {
            uri.isEmpty() -> bin
            uri.startsWith("data:") -> Base64.getDecoder().decode(uri.substringAfter(","))
            else -> null
        }
    }
}
