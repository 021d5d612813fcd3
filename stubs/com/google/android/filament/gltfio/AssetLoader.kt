// Stand-in for gltfio's AssetLoader: reads a glTF or GLB and makes an entity per node, with transforms, names and renderables bounded by the accessors' min/max.
package com.google.android.filament.gltfio

import com.google.android.filament.Box
import com.google.android.filament.Engine
import com.google.android.filament.EntityManager
import com.google.android.filament.RenderableManager
import com.google.android.filament.TransformManager
import org.json.JSONArray
import org.json.JSONObject
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder

class AssetLoader(
    private val engine: Engine,
    private val materials: UbershaderProvider,
    private val entities: EntityManager,
) {
    // Null when the data is neither a GLB nor glTF JSON.
    fun createAsset(buffer: Buffer): FilamentAsset? {
        val bytes = ByteArray(buffer.remaining())
        (buffer as ByteBuffer).duplicate().get(bytes)
        return try {
            val (json, bin) = split(bytes)
            build(json, bin)
        } catch (e: Exception) {
            null
        }
    }

    fun destroyAsset(asset: FilamentAsset) {
        for (entity in asset.entities) engine.destroyEntity(entity)
        engine.destroyEntity(asset.root)
    }

    // A GLB is a 12-byte header, then chunks: the JSON first, then an optional binary one.
    private fun split(bytes: ByteArray): Pair<JSONObject, ByteArray?> {
        val data = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        if (bytes.size < 12 || data.getInt(0) != 0x46546C67) return JSONObject(String(bytes, Charsets.UTF_8)) to null
        var json: JSONObject? = null
        var bin: ByteArray? = null
        var at = 12
        while (at + 8 <= minOf(bytes.size, data.getInt(8))) {
            val length = data.getInt(at)
            val chunk = bytes.copyOfRange(at + 8, at + 8 + length)
            when (data.getInt(at + 4)) {
                0x4E4F534A -> json = JSONObject(String(chunk, Charsets.UTF_8))
                0x004E4942 -> bin = chunk
            }
            at += 8 + length
        }
        return (json ?: throw IllegalArgumentException("GLB without a JSON chunk")) to bin
    }

    private fun build(json: JSONObject, bin: ByteArray?): FilamentAsset {
        val nodes = json.optJSONArray("nodes") ?: JSONArray()
        val tm = engine.transformManager
        val rm = engine.renderableManager
        val root = entities.create()
        val rootInstance = tm.create(root)
        val made = ArrayList<Int>()
        val renderables = ArrayList<Int>()
        val names = HashMap<Int, String>()
        val min = FloatArray(3) { Float.MAX_VALUE }
        val max = FloatArray(3) { -Float.MAX_VALUE }

        fun visit(index: Int, parent: Int, toRoot: FloatArray) {
            val node = nodes.getJSONObject(index)
            val local = localTransform(node)
            val entity = entities.create()
            val instance = tm.create(entity, parent, local)
            made += entity
            node.optString("name", "").takeIf { it.isNotEmpty() }?.let { names[entity] = it }
            val world = TransformManager.multiply(toRoot, local)
            // Only meshes become renderables here. This stub skips cameras, skins, morph targets
            // and punctual lights, which gltfio also builds from the glTF.
            if (node.has("mesh")) {
                val primitives = json.getJSONArray("meshes").getJSONObject(node.getInt("mesh")).getJSONArray("primitives")
                val box = meshBounds(json, primitives)
                val list = (0 until primitives.length()).map {
                    // Each primitive gets a material that carries only baseColorFactor. gltfio
                    // also applies the material's textures, metallic and roughness factors,
                    // emissive colour and alpha mode.
                    materials.createMaterialInstance(baseColor(json, primitives.getJSONObject(it)))
                }
                rm.create(entity, RenderableManager.Renderable(box, list).also { it.castShadows = true })
                renderables += entity
                for (corner in 0 until 8) {
                    val p = TransformManager.transformPoint(
                        world,
                        box.center[0] + if (corner and 1 == 0) -box.halfExtent[0] else box.halfExtent[0],
                        box.center[1] + if (corner and 2 == 0) -box.halfExtent[1] else box.halfExtent[1],
                        box.center[2] + if (corner and 4 == 0) -box.halfExtent[2] else box.halfExtent[2],
                    )
                    for (i in 0 until 3) {
                        min[i] = minOf(min[i], p[i])
                        max[i] = maxOf(max[i], p[i])
                    }
                }
            }
            val children = node.optJSONArray("children") ?: return
            for (i in 0 until children.length()) visit(children.getInt(i), instance, world)
        }

        for (index in sceneRoots(json, nodes.length())) visit(index, rootInstance, TransformManager.identity())
        val bounds = Box()
        if (renderables.isNotEmpty()) bounds.setMinMax(min, max)
        return FilamentAsset(root, made.toIntArray(), renderables.toIntArray(), bounds, names, json, bin)
    }

    // The default scene's nodes; without scenes, every node that is no other node's child.
    private fun sceneRoots(json: JSONObject, count: Int): List<Int> {
        val scenes = json.optJSONArray("scenes")
        if (scenes != null && scenes.length() > 0) {
            val list = scenes.getJSONObject(json.optInt("scene", 0)).optJSONArray("nodes") ?: JSONArray()
            return (0 until list.length()).map { list.getInt(it) }
        }
        val children = HashSet<Int>()
        val nodes = json.optJSONArray("nodes") ?: JSONArray()
        for (i in 0 until count) {
            val list = nodes.getJSONObject(i).optJSONArray("children") ?: continue
            for (k in 0 until list.length()) children += list.getInt(k)
        }
        return (0 until count).filter { it !in children }
    }

    // "matrix" (column-major), or translation × rotation (quaternion x, y, z, w) × scale.
    private fun localTransform(node: JSONObject): FloatArray {
        node.optJSONArray("matrix")?.let { m -> return FloatArray(16) { m.getDouble(it).toFloat() } }
        val t = floats(node.optJSONArray("translation"), floatArrayOf(0f, 0f, 0f))
        val q = floats(node.optJSONArray("rotation"), floatArrayOf(0f, 0f, 0f, 1f))
        val s = floats(node.optJSONArray("scale"), floatArrayOf(1f, 1f, 1f))
        val (x, y, z, w) = q
        val rotation = floatArrayOf(
            1 - 2 * (y * y + z * z), 2 * (x * y + z * w), 2 * (x * z - y * w),
            2 * (x * y - z * w), 1 - 2 * (x * x + z * z), 2 * (y * z + x * w),
            2 * (x * z + y * w), 2 * (y * z - x * w), 1 - 2 * (x * x + y * y),
        )
        val m = FloatArray(16)
        for (col in 0 until 3) {
            for (row in 0 until 3) m[col * 4 + row] = rotation[col * 3 + row] * s[col]
            m[12 + col] = t[col]
        }
        m[15] = 1f
        return m
    }

    // Union of the primitives' POSITION accessor min/max.
    private fun meshBounds(json: JSONObject, primitives: JSONArray): Box {
        val accessors = json.getJSONArray("accessors")
        val min = FloatArray(3) { Float.MAX_VALUE }
        val max = FloatArray(3) { -Float.MAX_VALUE }
        for (i in 0 until primitives.length()) {
            val accessor = accessors.getJSONObject(primitives.getJSONObject(i).getJSONObject("attributes").getInt("POSITION"))
            val low = floats(accessor.getJSONArray("min"), FloatArray(3))
            val high = floats(accessor.getJSONArray("max"), FloatArray(3))
            for (k in 0 until 3) {
                min[k] = minOf(min[k], low[k])
                max[k] = maxOf(max[k], high[k])
            }
        }
        return Box().also { it.setMinMax(min, max) }
    }

    // The primitive's material baseColorFactor, white by default as glTF has it.
    private fun baseColor(json: JSONObject, primitive: JSONObject): FloatArray {
        val white = floatArrayOf(1f, 1f, 1f, 1f)
        if (!primitive.has("material")) return white
        val pbr = json.getJSONArray("materials").getJSONObject(primitive.getInt("material")).optJSONObject("pbrMetallicRoughness")
        return floats(pbr?.optJSONArray("baseColorFactor"), white)
    }

    private fun floats(array: JSONArray?, default: FloatArray): FloatArray =
        if (array == null) default else FloatArray(array.length()) { array.getDouble(it).toFloat() }
}
