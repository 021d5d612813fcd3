// Stand-in for Filament's TransformManager: local transforms in a parent hierarchy, world transforms on request.
package com.google.android.filament

class TransformManager internal constructor() {
    private class Node(var parent: Int, val local: FloatArray)

    private val instances = HashMap<Int, Int>()
    // Instance 0 is the null instance.
    private val nodes = arrayListOf<Node?>(null)

    fun getInstance(entity: Int): Int = instances[entity] ?: 0

    fun setTransform(instance: Int, localTransform: FloatArray) {
        localTransform.copyInto(nodes[instance]!!.local, 0, 0, 16)
    }

    fun getTransform(instance: Int, outLocalTransform: FloatArray): FloatArray =
        nodes[instance]!!.local.copyInto(outLocalTransform)

    // The parents' transforms applied to the local one, root first.
    fun getWorldTransform(instance: Int, outWorldTransform: FloatArray): FloatArray {
        var world = nodes[instance]!!.local
        var parent = nodes[instance]!!.parent
        while (parent != 0) {
            world = multiply(nodes[parent]!!.local, world)
            parent = nodes[parent]!!.parent
        }
        return world.copyInto(outWorldTransform)
    }

    // Gives the entity a transform component unless it has one.
    internal fun create(entity: Int, parent: Int = 0, local: FloatArray = identity()): Int {
        instances[entity]?.let { return it }
        nodes += Node(parent, local.copyOf())
        return (nodes.size - 1).also { instances[entity] = it }
    }

    // Children of a destroyed node move to the root.
    internal fun destroy(entity: Int) {
        val instance = instances.remove(entity) ?: return
        nodes[instance] = null
        for (node in nodes) if (node?.parent == instance) node.parent = 0
    }

    internal companion object {
        fun identity() = FloatArray(16).also { for (i in 0 until 4) it[i * 5] = 1f }

        // Column-major 4x4 product a × b.
        fun multiply(a: FloatArray, b: FloatArray): FloatArray {
            val out = FloatArray(16)
            for (col in 0 until 4) {
                for (row in 0 until 4) {
                    var sum = 0f
                    for (k in 0 until 4) sum += a[k * 4 + row] * b[col * 4 + k]
                    out[col * 4 + row] = sum
                }
            }
            return out
        }

        // Point (x, y, z, 1) through a column-major matrix.
        fun transformPoint(m: FloatArray, x: Float, y: Float, z: Float): FloatArray =
            FloatArray(3) { m[it] * x + m[it + 4] * y + m[it + 8] * z + m[it + 12] }
    }
}
