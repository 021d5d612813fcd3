// Stand-in for Filament's RenderableManager: per renderable its bounding box (local space), primitives' materials and shadow flag.
package com.google.android.filament

class RenderableManager internal constructor() {
    internal class Renderable(val box: Box, val materials: List<MaterialInstance>) {
        var castShadows = false
        // Set once the asset's buffers are loaded; until then there is nothing to draw.
        var loaded = false
    }

    private val instances = HashMap<Int, Int>()
    // Instance 0 is the null instance.
    private val items = arrayListOf<Renderable?>(null)

    fun getInstance(entity: Int): Int = instances[entity] ?: 0

    fun getPrimitiveCount(instance: Int): Int = items[instance]!!.materials.size

    fun getMaterialInstanceAt(instance: Int, primitiveIndex: Int): MaterialInstance =
        items[instance]!!.materials[primitiveIndex]

    fun setCastShadows(instance: Int, enabled: Boolean) {
        items[instance]!!.castShadows = enabled
    }

    fun getAxisAlignedBoundingBox(instance: Int, out: Box): Box = items[instance]!!.box.copyTo(out)

    internal fun create(entity: Int, renderable: Renderable): Int {
        items += renderable
        return (items.size - 1).also { instances[entity] = it }
    }

    internal fun get(instance: Int): Renderable = items[instance]!!

    internal fun destroy(entity: Int) {
        val instance = instances.remove(entity) ?: return
        items[instance] = null
    }
}
