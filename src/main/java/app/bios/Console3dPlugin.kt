/*
 * Renders glTF models with Filament into Flutter image textures and drives them from
 * method-channel calls. Calls arrive on a background queue, and dispatchCall wraps each reply so
 * it is posted to the main thread. "create" makes texture entries on the main thread and then
 * builds a Stage on the render thread; every other call goes to handleCall on the render thread.
 * Model bytes are read and, if needed, decrypted on a single executor, turned into assets on the
 * render thread and queued, and the pump finishes their resources one at a time before attaching
 * each to its stage. Each Stage draws through Choreographer callbacks into an ImageReader and
 * pushes the newest image to its texture on the main thread.
 */
package app.bios

import android.app.ActivityManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.PixelFormat
import android.hardware.HardwareBuffer
import android.media.Image
import android.media.ImageReader
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Base64
import android.util.Log
import android.view.Choreographer
import android.view.Surface
import com.google.android.filament.Box
import com.google.android.filament.Camera
import com.google.android.filament.ColorGrading
import com.google.android.filament.Engine
import com.google.android.filament.EntityManager
import com.google.android.filament.IndirectLight
import com.google.android.filament.LightManager
import com.google.android.filament.Renderer
import com.google.android.filament.SwapChainFlags
import com.google.android.filament.Texture
import com.google.android.filament.TextureSampler
import com.google.android.filament.ToneMapper
import com.google.android.filament.View
import com.google.android.filament.Viewport
import com.google.android.filament.gltfio.AssetLoader
import com.google.android.filament.gltfio.FilamentAsset
import com.google.android.filament.gltfio.ResourceLoader
import com.google.android.filament.gltfio.UbershaderProvider
import io.flutter.FlutterInjector
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMethodCodec
import io.flutter.view.TextureRegistry
import java.io.File
import java.io.FileOutputStream
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.Executors
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * Renders glTF models with Filament into Flutter image textures. All Filament
 * work runs on a dedicated render thread; calls arrive over the
 * "bravitor/console3d" method channel.
 */
class Console3dPlugin(
    private val context: Context,
    private val textures: TextureRegistry,
    messenger: BinaryMessenger,
) {
    /**
     * The render thread owns every Filament object. Choreographer.getInstance() is per looper, so
     * frame callbacks that stages post from this thread are also delivered on it.
     */
    private val renderThread = HandlerThread("console3d").apply { start() }
    private val renderHandler = Handler(renderThread.looper)
    /**
     * Replies to Dart, texture-entry creation, image pushes and output release all go through this
     * handler.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    // Created lazily on first use from the render thread.
    private val engineLazy = lazy(EngineFactory)
    /**
     * Building the loader reads engine, so the first access from the render thread also creates
     * the engine through engineLazy.
     */
    private val assetLoaderLazy =
        lazy { AssetLoader(engine, UbershaderProvider(engine), EntityManager.get()) }
    private val resourceLoaderLazy = lazy { ResourceLoader(engine) }
    private val engine: Engine get() = engineLazy.value
    private val assetLoader: AssetLoader get() = assetLoaderLazy.value
    private val resourceLoader: ResourceLoader get() = resourceLoaderLazy.value

    /**
     * Stages are keyed by id and read or changed only on the render thread. Load completion
     * compares the stored object by identity to find out whether its stage was disposed meanwhile.
     */
    private val stages = HashMap<Long, Stage>()

    // Quality level set from Dart: 0 lowest, 2 highest.
    private var quality = 2

    // GPU frame times (milliseconds) and resolution scales for the "stats" call.
    private val frameTimes = ArrayList<Double>()
    /**
     * These lists and the two counters below are shared by every stage: renderTick adds to them,
     * recordFrameTimes caps each list at 600, and "stats" reads and then resets them.
     */
    private val frameScales = ArrayList<Double>()
    private var frameCount = 0
    private var skippedFrames = 0

    // Files are read on [executor]; Filament work stays on the render thread,
    // and queued models finish their resource loading one at a time.
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * loadQueue holds assets that are created but whose resources are not loaded yet; pendingLoad
     * is the one the pump is working on. Both are used only on the render thread.
     */
    private val loadQueue = ArrayDeque<PendingLoad>()
    private var pendingLoad: PendingLoad? = null
    /**
     * Cached by buildIndirectLight, so it is built once and shared by every stage.
     */
    private var indirectLight: IndirectLight? = null

    // AES-256 key for encrypted model files, null until Dart sends one.
    @Volatile private var aesKey: ByteArray? = null

    /**
     * The pump runs on the render thread and loads one asset's resources at a time. Each run
     * continues pendingLoad or takes the next queued entry, polls the async loader every 4 ms
     * until progress reaches 1, and then reposts itself so the queue drains in order. Once the
     * queue is empty, a run returns without posting again.
     */
    private val pump = object : Runnable {
        // pendingLoad is cleared first so that the repost at the end picks up the next queued
        // entry. The source data is released because the resources are already loaded.
        private fun finishLoad(load: PendingLoad) {
            pendingLoad = null
            load.asset.releaseSourceData()
            // The check is by identity and not by id. A disposed stage has been removed from
            // stages, so an asset it was loading is destroyed and its caller gets false.
            if (stages[load.stage.id] === load.stage) {
                load.done(load.stage.attachModel(load.slot, load.asset, load.width))
            } else {
                assetLoader.destroyAsset(load.asset)
                load.done(false) // the stage was disposed while loading
            }
            // Reposting moves on to the next load. If none is queued, that run ends at the elvis
            // return.
            renderHandler.post(this)
        }

        override fun run() {
            // Example: pendingLoad is null and A and B are queued. This run makes A pending, and A
            // stays pending across the 4 ms polls until finishLoad clears it; only then is B
            // taken.
            val load = pendingLoad
                ?: loadQueue.removeFirstOrNull()?.also { pendingLoad = it }
                ?: return
            // started makes sure asyncBeginLoad is called only once per asset; later runs only
            // advance the load.
            if (!load.started) {
                load.started = true
                // Fall back to a synchronous load when the async load cannot start.
                if (!resourceLoader.asyncBeginLoad(load.asset)) {
                    resourceLoader.loadResources(load.asset)
                    finishLoad(load)
                    return
                }
            }
            resourceLoader.asyncUpdateLoad()
            // Polling again after 4 ms, instead of looping here, lets stage frames and other calls
            // run on the render thread in between.
            if (resourceLoader.asyncGetLoadProgress() < 1f) {
                renderHandler.postDelayed(this, 4)
            } else {
                finishLoad(load)
            }
        }
    }

    /**
     * Ids start at 1. findStage looks up -1 when no id is given, so a call without an id never
     * matches a stage.
     */
    private var nextStageId = 1L

    init {
        // The handler is bound to a background task queue, so dispatchCall runs off the main
        // thread and decides where each call continues.
        MethodChannel(
            messenger,
            "bravitor/console3d",
            StandardMethodCodec.INSTANCE,
            messenger.makeBackgroundTaskQueue(),
        ).setMethodCallHandler { call, result -> dispatchCall(call, result) }
    }

    // Duration of the grow animation when a model appears.
    private val fadeDurationNanos = 550_000_000.0

    /**
     * An asset waiting for resource loading, with the stage, slot and width it is meant for and
     * the callback that receives the attach outcome.
     */
    private class PendingLoad(
        val stage: Stage,
        val slot: Int,
        val asset: FilamentAsset,
        val width: Double,
        val done: (Boolean) -> Unit,
    ) {
        var started = false
    }

    // Float to IEEE half-precision bits.
    private fun toHalf(value: Float): Short {
        val bits = value.toBits()
        // The sign moves from bit 31 of the float to bit 15 of the half.
        val sign = bits ushr 16 and 0x8000
        // Adding 4096, half of the 2^13 step that the final shift drops, rounds to nearest instead
        // of truncating.
        val magnitude = (bits and 0x7fffffff) + 4096
        // Magnitudes at or above this bound saturate to infinity: 0x7c00 has all exponent bits set
        // and a zero mantissa, and the sign is kept.
        if (magnitude >= 1199570944) {
            return (sign or 0x7c00).toShort()
        }
        // Values too small to keep become signed zero, so no subnormal half is produced: the
        // smallest kept magnitude minus the rebias is 2^23, which shifts to 0x400.
        if (magnitude < 947912704) {
            return sign.toShort()
        }
        // Subtracting rebiases the exponent, and the 13-bit shift keeps the top 10 mantissa bits.
        return ((magnitude - 939524096) ushr 13 or sign).toShort()
    }

    /**
     * Runs on the render thread for every method except "modelKey" and "create". slot defaults to
     * 0. Each branch replies once, except "load" and "capture", which hand result on to be
     * completed later.
     */
    private fun handleCall(call: MethodCall, result: MethodChannel.Result) {
        val slot = call.argument<Int>("slot") ?: 0
        when (call.method) {
            "camera" -> {
                // Replies null when no stage matches. Otherwise it replies with the frame position
                // that Stage.camera returns.
                val stage = findStage(call)
                result.success(
                    stage?.camera(
                        argDouble(call, "height", 0.35),
                        argDouble(call, "distance", 4.0),
                        argDouble(call, "target", 0.25),
                        argDouble(call, "fov", 16.0),
                        argDouble(call, "sway", 0.0),
                        argDouble(call, "above", 0.0),
                        argDouble(call, "below", 0.0),
                    ),
                )
            }
            "memory" -> {
                // Replies with the device's total memory in bytes. No stage is needed.
                val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                val mi = ActivityManager.MemoryInfo()
                am.getMemoryInfo(mi)
                result.success(mi.totalMem)
            }
            "unload" -> {
                findStage(call)?.unloadModel(slot)
                result.success(null)
            }
            "box" -> {
                val stage = findStage(call)
                if (stage == null) {
                    result.success(null)
                    return
                }
                // node defaults to "screen". The reply is also null when getNodeBounds finds no
                // model in the slot or no matching node.
                val node = call.argument<String>("node") ?: "screen"
                val atRest = call.argument<Boolean>("atRest") ?: false
                result.success(stage.getNodeBounds(slot, node, atRest))
            }
            "grow" -> {
                findStage(call)?.grow()
                result.success(null)
            }
            "hold" -> {
                findStage(call)?.setHeld(call.argument<Boolean>("held") ?: false)
                result.success(null)
            }
            "load" -> {
                val stage = findStage(call)
                if (stage == null) {
                    result.success(false)
                    return
                }
                val assetPath = call.argument<String>("asset")
                val filePath = call.argument<String>("file")
                val width = argDouble(call, "width", 1.0)
                // File reading and decryption run on the executor so they do not block frames on
                // the render thread. The reply comes later, from queueLoad or from the pump.
                executor.execute { loadAsync(assetPath, filePath, stage, result, slot, width) }
            }
            "batch" -> {
                val stage = findStage(call)
                // applyBatch either applies the ops now or defers them while a track plays.
                // markBatch then keeps frames coming for 150 ms either way.
                val ops = call.argument<List<Map<String, Any>>>("ops") ?: emptyList()
                if (stage != null) {
                    stage.applyBatch(ops)
                    stage.markBatch()
                }
                result.success(null)
            }
            "label" -> {
                val stage = findStage(call)
                var applied = false
                if (stage != null) {
                    val node = call.argument<String>("node") ?: "label"
                    // Replies false when there is no stage, model, node entity, path or decodable
                    // image.
                    applied = stage.applyTexture(slot, node, call.argument<String>("file"))
                }
                result.success(applied)
            }
            "place" -> {
                // With no stage or no model in the slot nothing changes, but the call still
                // replies null. shadow comes only from this call; null leaves shadow casting as it
                // is.
                findStage(call)?.placeModel(
                    slot,
                    argDouble(call, "x", 0.0),
                    argDouble(call, "z", 0.0),
                    argDouble(call, "yaw", 0.0),
                    argDouble(call, "pitch", 0.0),
                    argDouble(call, "lift", 0.0),
                    argDouble(call, "scale", 1.0),
                    call.argument<Boolean>("visible") ?: true,
                    argDouble(call, "roll", 0.0),
                    call.argument<Boolean>("shadow"),
                )
                result.success(null)
            }
            "shift" -> {
                val stage = findStage(call)
                if (stage != null) {
                    val nodes = call.argument<List<String>>("nodes") ?: emptyList()
                    stage.shiftNodes(
                        slot,
                        nodes,
                        argDouble(call, "dx", 0.0).toFloat(),
                        argDouble(call, "dy", 0.0).toFloat(),
                        argDouble(call, "dz", 0.0).toFloat(),
                    )
                }
                result.success(null)
            }
            "stats" -> {
                // Example: with min 120, 100 drawn and 10 skipped, 110 < 120, so only the counts
                // are sent and the samples keep accumulating for a later call.
                val minFrames = (call.argument<Number>("min") ?: 0).toInt()
                if (skippedFrames + frameCount < minFrames) {
                    result.success(mapOf("frames" to frameCount, "skipped" to skippedFrames))
                    return
                }
                // The percentiles are taken from a sorted copy. scale is the mean
                // dynamic-resolution scale, or 1.0 when no sample exists.
                val sorted = frameTimes.sorted()
                result.success(
                    mapOf(
                        "frames" to frameCount,
                        "skipped" to skippedFrames,
                        "gpuP50" to percentile(sorted, 0.5),
                        "gpuP90" to percentile(sorted, 0.9),
                        "scale" to if (frameScales.isEmpty()) 1.0 else frameScales.average(),
                    ),
                )
                // Everything is reset after a full reply, so each full report covers only the
                // frames since the previous one.
                frameTimes.clear()
                frameScales.clear()
                frameCount = 0
                skippedFrames = 0
            }
            "track" -> {
                // Each frame is a list of ops. setTrack ignores an empty list.
                val frames = call.argument<List<List<Map<String, Any>>>>("frames") ?: emptyList()
                findStage(call)?.setTrack(frames)
                result.success(null)
            }
            "capture" -> {
                val stage = findStage(call)
                if (stage == null) {
                    result.success(false)
                    return
                }
                val path = call.argument<String>("path") ?: ""
                // whole is set only when the argument is exactly Boolean true; any other value
                // crops the capture.
                stage.capture(path, call.argument<Any>("whole") == true, ToggleAdapter(result))
            }
            "quality" -> {
                // The level is clamped, for example 5 becomes 2. It is applied to every existing
                // stage at once; stages created later read it in their init.
                quality = (call.argument<Number>("level") ?: 2).toInt().coerceIn(0, 2)
                for (stage in stages.values) stage.applyQuality()
                result.success(null)
            }
            "dispose" -> {
                val stage = findStage(call)
                if (stage != null) {
                    // The stage leaves the map before it is disposed, so loads still in flight for
                    // it fail the identity check and destroy their assets.
                    stages.remove(stage.id)
                    stage.dispose()
                }
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Nearest rank by truncation at index (size − 1) · fraction. With 10 samples, 0.9 picks index
     * 8 and 0.5 picks index 4. An empty list gives 0.0.
     */
    private fun percentile(sorted: List<Double>, fraction: Double): Double {
        return if (sorted.isEmpty()) 0.0 else sorted[((sorted.size - 1) * fraction).toInt()]
    }

    // Runs on [executor]; the asset is created back on the render thread.
    private fun loadAsync(
        assetPath: String?,
        filePath: String?,
        stage: Stage,
        result: MethodChannel.Result,
        slot: Int,
        width: Double,
    ) {
        // readAsset returns null on any failure, and queueLoad then replies false.
        val bytes = readAsset(assetPath, filePath)
        renderHandler.post { queueLoad(bytes, stage, result, slot, width) }
    }

    private fun queueLoad(
        bytes: ByteArray?,
        stage: Stage,
        result: MethodChannel.Result,
        slot: Int,
        width: Double,
    ) {
        // The stage must still be registered as this same object; a stage disposed during the read
        // gets false.
        if (bytes != null && stages[stage.id] === stage) {
            // The bytes are copied into a direct buffer in native order. flip sets the limit to
            // the written length and the position to 0 before createAsset reads it.
            val buffer = ByteBuffer.allocateDirect(bytes.size)
                .order(ByteOrder.nativeOrder())
                .put(bytes)
            (buffer as Buffer).flip()
            val asset = assetLoader.createAsset(buffer)
            if (asset != null) {
                // The pump is posted only when no load is in progress. Otherwise the running pump
                // reaches this entry after it finishes the current one.
                loadQueue.addLast(PendingLoad(stage, slot, asset, width, ToggleAdapter(result)))
                if (pendingLoad == null) renderHandler.post(pump)
                return
            }
        }
        // Missing bytes, a stage that is gone, and a failed asset creation all end here with
        // false.
        result.success(false)
    }

    private fun argDouble(call: MethodCall, key: String, default: Double): Double {
        // Any Number is accepted, whatever integer or floating type the codec delivers. The
        // default is used only when the key is absent or not a Number.
        return (call.argument<Number>(key) ?: default).toDouble()
    }

    private fun findStage(call: MethodCall): Stage? {
        // A missing id becomes -1, which no stage has.
        val id = (call.argument<Number>("id") ?: -1).toLong()
        return stages[id]
    }

    // Runs on the main thread: texture entries must be created there.
    private fun createTextures(
        withMirror: Boolean,
        width: Int,
        height: Int,
        result: MethodChannel.Result,
        appear: Boolean,
    ) {
        // Both entries are created here on the main thread, and the mirror entry only when it is
        // requested. The Stage itself is then built on the render thread.
        val entry = textures.createImageTexture()
        val mirrorEntry = if (withMirror) textures.createImageTexture() else null
        renderHandler.post { createStage(entry, width, height, mirrorEntry, result, appear) }
    }

    private fun createStage(
        entry: TextureRegistry.ImageTextureEntry,
        width: Int,
        height: Int,
        mirrorEntry: TextureRegistry.ImageTextureEntry?,
        result: MethodChannel.Result,
        appear: Boolean,
    ) {
        // Constructing the Stage creates its Filament objects, so it must run on the render
        // thread. appear is set before any model can be placed.
        val stage = Stage(nextStageId++, entry, width, height, mirrorEntry)
        stage.setAppear(appear)
        stages[stage.id] = stage
        // The reply holds the stage id and texture id, plus the mirror texture id when a mirror
        // was created.
        val ids = mapOf("id" to stage.id, "texture" to entry.id())
        val extra = mirrorEntry?.let { mapOf("mirror" to it.id()) } ?: emptyMap()
        result.success(ids + extra)
    }

    /**
     * A file path takes precedence over an asset path. Asset paths are resolved through Flutter's
     * lookup key. Both sources pass through decrypt, and any exception, such as a missing file,
     * yields null.
     */
    private fun readAsset(assetPath: String?, filePath: String?): ByteArray? {
        return try {
            if (filePath != null) {
                return decrypt(File(filePath).readBytes())
            }
            if (assetPath == null) return null
            val key = FlutterInjector.instance().flutterLoader().getLookupKeyForAsset(assetPath)
            decrypt(context.assets.open(key).use { it.readBytes() })
        } catch (e: Exception) { null }
    }

    // A default cubemap for reflections, built once and shared by every stage.
    private fun buildIndirectLight(): IndirectLight {
        // Later calls return the cached light, so all stages share one cubemap.
        indirectLight?.let { return it }
        // A 32×32 cubemap with 6 mip levels: 32, 16, 8, 4, 2 and 1. Levels below 0 are filled by
        // generateMipmaps.
        val texture = Texture.Builder()
            .width(32)
            .height(32)
            .levels(6)
            .sampler(Texture.Sampler.SAMPLER_CUBEMAP)
            .format(Texture.InternalFormat.RGBA16F)
            .usage(536)
            .build(engine)
        // 49152 bytes = 6 faces × 32 × 32 texels × 4 channels × 2 bytes per half float, written in
        // face, row, column order to match the single setImage call.
        val buffer = ByteBuffer.allocateDirect(49152).order(ByteOrder.nativeOrder())
        for (face in 0 until 6) {
            for (row in 0 until 32) {
                for (col in 0 until 32) {
                    // Texel centres map into −1..1. For example, col 0 gives (0.5 / 32) · 2 − 1 =
                    // −0.96875 and col 31 gives 0.96875.
                    val u = (col + 0.5f) / 32f * 2f - 1f
                    val v = (row + 0.5f) / 32f * 2f - 1f
                    // The faces are +X, −X, +Y, −Y, +Z and −Z in that order. Each maps (u, v) to
                    // an unnormalised direction on that face, which is normalised below.
                    val (x, y, z) = when (face) {
                        0 -> Triple(1f, -v, -u)
                        1 -> Triple(-1f, -v, u)
                        2 -> Triple(u, 1f, v)
                        3 -> Triple(u, -1f, -v)
                        4 -> Triple(u, -v, 1f)
                        else -> Triple(-u, -v, -1f)
                    }
                    val length = sqrt(x * x + y * y + z * z)
                    val ny = y / length
                    val nz = z / length
                    // Brightness is a sky term from the squared upward component with a 0.06
                    // floor, plus a clamped lobe toward one direction rescaled by 0.55, plus a
                    // term for the +z half. Straight up (ny = 1) gives sky 0.96, lobe max(0, 0.3 −
                    // 0.45) = 0 and nz 0, so value is 0.96.
                    val sky = max(0f, ny) * 0.9f * max(0f, ny) + 0.06f
                    val key = max(0f, -(x / length) * 0.6f + ny * 0.3f + 0.74f * nz - 0.45f) / 0.55f
                    val value = sky + 1.1f * key * key + max(0f, nz) * 0.25f
                    // Red and green share the value, blue is 3% lower for a warm tint, and alpha
                    // is 1.
                    val half = toHalf(value)
                    val warm = toHalf(value * 0.97f)
                    buffer.putShort(half)
                    buffer.putShort(half)
                    buffer.putShort(warm)
                    buffer.putShort(toHalf(1f))
                }
            }
        }
        (buffer as Buffer).flip()
        // Level 0 of all 6 faces is uploaded from the one buffer. The smaller levels are then
        // generated from it.
        texture.setImage(
            engine, 0, 0, 0, 0, 32, 32, 6,
            Texture.PixelBufferDescriptor(buffer, Texture.Format.RGBA, Texture.Type.HALF),
        )
        texture.generateMipmaps(engine)
        // Reflections sample the cubemap. Irradiance uses 3 spherical-harmonic bands: 9 RGB
        // triples, 27 floats.
        val light = IndirectLight.Builder()
            .reflections(texture)
            .irradiance(
                3,
                floatArrayOf(
                    0.55f, 0.55f, 0.56f, 0.22f, 0.22f, 0.22f, 0.05f, 0.05f, 0.05f,
                    -0.06f, -0.06f, -0.06f, 0f, 0f, 0f, 0f, 0f, 0f,
                    0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f,
                ),
            )
            .intensity(22000f)
            .build(engine)
        indirectLight = light
        return light
    }

    /**
     * Inputs under 32 bytes, or without the 4-byte header, are returned unchanged. With the
     * header, bytes 4 to 15 are the GCM nonce and the rest is ciphertext with a 128-bit tag. For
     * example, a 1000-byte file passes 984 bytes to doFinal and yields 968 bytes. A missing key or
     * a failed tag check gives null.
     */
    private fun decrypt(data: ByteArray): ByteArray? {
        if (data.size < 32) return data
        if (!data.copyOfRange(0, 4).contentEquals(byteArrayOf(89, 68, 77, 49))) {
            // Unencrypted: returned as is.
            return data
        }
        // Encrypted data read before a key arrives yields null, so that load replies false.
        val key = aesKey ?: return null
        val nonce = data.copyOfRange(4, 16)
        return try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            val spec = GCMParameterSpec(128, nonce)
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), spec)
            cipher.doFinal(data, 16, data.size - 16)
        } catch (_: Exception) { null }
    }

    private fun dispatchCall(call: MethodCall, original: MethodChannel.Result) {
        // Calls arrive on a background queue; replies go back on the main thread.
        val result = object : MethodChannel.Result {
            override fun success(value: Any?) {
                mainHandler.post { original.success(value) }
            }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                mainHandler.post { original.error(errorCode, errorMessage, errorDetails) }
            }

            override fun notImplemented() {
                mainHandler.post { original.notImplemented() }
            }
        }
        // "modelKey" is handled right here on the background queue. The key is kept only when it
        // Base64-decodes to exactly 32 bytes; otherwise it is cleared to null and the reply is
        // false. It is volatile because the executor reads it in decrypt.
        if (call.method == "modelKey") {
            val encoded = call.argument<String>("key") ?: ""
            val key = try { Base64.decode(encoded, Base64.DEFAULT) } catch (e: Exception) { null }
            aesKey = if (key != null && key.size == 32) key else null
            result.success(aesKey != null)
            return
        }
        if (call.method == "create") {
            // Stages are created only on Android 10 (Q) or newer; older versions get an
            // "unsupported" error.
            val sdk = Build.VERSION.SDK_INT
            if (sdk < Build.VERSION_CODES.Q) {
                result.error("unsupported", "Android $sdk", null)
                return
            }
        }
        if (call.method == "create") {
            // Width and height default to 512, so a stage defaults to 512 × 512 pixels.
            val width = call.argument<Int>("width") ?: 512
            val height = call.argument<Int>("height") ?: 512
            val appear = call.argument<Boolean>("appear") ?: false
            val withMirror = call.argument<Boolean>("mirror") ?: false
            // "create" goes to the main thread first for the texture entries; every other method
            // goes straight to the render thread.
            mainHandler.post { createTextures(withMirror, width, height, result, appear) }
        } else {
            renderHandler.post { handleCall(call, result) }
        }
    }

    fun disposeAll() {
        // Runs on the render thread, which owns stages and Filament. A failing stage does not stop
        // the others from being disposed.
        renderHandler.post {
            // Each stage is disposed inside runCatching, and the map is cleared afterwards.
            for (stage in stages.values) runCatching { stage.dispose() }
            stages.clear()
        }
    }

    // One Filament view drawing into one Flutter image texture.
    inner class Stage(
        val id: Long,
        private val textureEntry: TextureRegistry.ImageTextureEntry,
        private val width: Int,
        private val height: Int,
        // Optional second output rendering the scene mirrored about the floor.
        mirrorEntry: TextureRegistry.ImageTextureEntry?,
    ) : Choreographer.FrameCallback {
        /**
         * Filament draws into this reader's surface through the swap chain. Images kept open in
         * latestImage and imageQueue count against its limit of 8.
         */
        private val reader = ImageReader.newInstance(
            width, height, PixelFormat.RGBA_8888, 8,
            HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE or HardwareBuffer.USAGE_GPU_COLOR_OUTPUT,
        )
        private val surface: Surface = reader.surface
        /**
         * lock guards latestImage and imageWaiting, which the render thread (onImageAvailable) and
         * the main thread (pushLatestImage) both change.
         */
        private val lock = Any()
        private var latestImage: Image? = null
        // Set when a push found no image, so the next arriving image posts one.
        private var imageWaiting = false
        private val pushTask = Runnable { pushLatestImage() }
        // Images handed to Flutter, kept open until newer ones replace them.
        private val imageQueue = ArrayDeque<Image>()
        /**
         * The vsync of the frame whose draw was posted as drawTask. runTickAndSchedule uses it to
         * time that frame's push.
         */
        private var postedFrameTime = 0L
        private val drawTask: Runnable = Runnable { runTickAndSchedule() }

        init {
            // The listener runs on the render thread through renderHandler.
            reader.setOnImageAvailableListener({ onImageAvailable(it) }, renderHandler)
        }

        /**
         * The transparent config keeps alpha for compositing. The readable config is what allows
         * readPixels for capture.
         */
        private val swapChain = engine.createSwapChain(
            surface,
            SwapChainFlags.CONFIG_TRANSPARENT or SwapChainFlags.CONFIG_READABLE,
        )
        /**
         * Each frame is cleared to transparent black. The frame-rate options set here are what the
         * renderer uses when applyQuality enables dynamic resolution.
         */
        private val renderer = engine.createRenderer().also { r ->
            val clear = r.getClearOptions()
            clear.clear = true
            clear.clearColor = floatArrayOf(0f, 0f, 0f, 0f)
            r.setClearOptions(clear)
            val rate = r.getFrameRateOptions()
            rate.interval = 1f
            rate.headRoomRatio = 0.3f
            rate.scaleRate = 1f
            r.setFrameRateOptions(rate)
        }
        private val scene = engine.createScene()
        private val cameraEntity = EntityManager.get().create()
        private val camera = engine.createCamera(cameraEntity)
        /**
         * The translucent blend mode together with the transparent clear leaves everything outside
         * the models see-through in the Flutter texture.
         */
        private val view = engine.createView().also {
            it.scene = scene
            it.camera = camera
            it.viewport = Viewport(0, 0, width, height)
            it.blendMode = View.BlendMode.TRANSLUCENT
            it.antiAliasing = View.AntiAliasing.NONE
            it.colorGrading = ColorGrading.Builder()
                .toneMapper(ToneMapper.ACES())
                .contrast(1.12f)
                .saturation(1.1f)
                .build(engine)
        }

        // [0] the key light, which casts the shadow; [1] a cool fill light.
        private val lightEntities = IntArray(2) { EntityManager.get().create() }
        /**
         * Built only when a mirror entry was given; each use below goes through a null check.
         */
        private val mirror = mirrorEntry?.let { MirrorView(it) }

        /**
         * It starts at 0, so the first updateShadowQuality always builds the key light.
         */
        private var shadowSize = 0
        private val models = HashMap<Int, Model>()
        /**
         * Set whenever the scene changes. doFrame draws when it is set and clears it.
         */
        private var dirty = true
        // Whether models grow in when they first become visible.
        private var appear = false
        /**
         * doFrame redraws after 30 ms, or 60 ms at quality 0, since this time, even when nothing
         * is dirty, as long as callbacks keep running.
         */
        private var lastDrawNanos = 0L
        /**
         * camera sets swayTarget, and applyTransforms eases swayCurrent toward it. While either is
         * nonzero, doFrame keeps scheduling frames.
         */
        private var swayTarget = 0.0
        private var swayCurrent = 0.0
        /**
         * True while a Choreographer callback is pending. It stops requestFrame from posting
         * twice, and doFrame returns at once when hold or dispose has cleared it.
         */
        private var frameScheduled = false
        private val startNanos = System.nanoTime()
        // A held stage schedules no frames.
        private var held = false
        /**
         * The last eye height, distance and target height passed to camera.
         */
        private var camHeight = 0.35
        private var camDistance = 4.0
        private var camTarget = 0.25

        init {
            // The indirect light and fill light [1] are set up first. updateShadowQuality builds
            // the key light [0], and only then are both entities added. applyQuality calls
            // updateShadowQuality again, which returns early because the size is unchanged.
            scene.setIndirectLight(buildIndirectLight())
            LightManager.Builder(LightManager.Type.DIRECTIONAL)
                .color(0.85f, 0.9f, 1f)
                .intensity(28_000f)
                .direction(-0.7f, -0.2f, -0.5f)
                .build(engine, lightEntities[1])
            updateShadowQuality()
            scene.addEntities(lightEntities)
            applyQuality()
            // Aperture, shutter speed in seconds, and ISO.
            camera.setExposure(13f, 0.008f, 100f)
            // The same defaults that handleCall uses when Dart omits camera arguments.
            camera(0.35, 4.0, 0.25, 16.0, 0.0)
        }

        private val frameInfo = arrayOf(Renderer.FrameInfo())
        private val resolutionScale = FloatArray(2)
        /**
         * Looked up once per stage with default 0.0. Above 0 it logs timings; at 1 or more
         * renderTick also waits for the GPU on every tick.
         */
        private val perfLevel = StageConfig.lookupStageValue("perf", 0.0)
        private var drawnFrames = 0
        private var skippedDraws = 0
        /**
         * The path and callback of a capture waiting for the next drawn frame. wholeCapture is its
         * crop flag.
         */
        private var pendingCapture: Pair<String, (Boolean) -> Unit>? = null
        private var wholeCapture = false
        private val tickTask: Runnable = Runnable { renderTick() }
        // Ops that arrive while a track plays, applied when it ends.
        private val pendingOps = ArrayList<Map<String, Any>>()
        /**
         * The current track, the vsync of its first frame (0 until doFrame sets it), and the index
         * of the last frame applied (−1 for none).
         */
        private var playbackFrames: List<List<Map<String, Any>>>? = null
        private var playbackStart = 0L
        private var playbackIndex = -1
        /**
         * A nanoTime deadline. Before it, doFrame draws continuously through renderTick, at most
         * once every 12 ms.
         */
        private var animUntil = 0L
        /**
         * requestCount and lastRequestCount feed only the perf log, which shows how many batches
         * arrived since the last animated frame.
         */
        private var requestCount = 0
        private var wasAnimating = false
        private var frameTimeNanos = 0L
        private var lastRequestCount = 0
        private var lastFrameNanos = 0L
        /**
         * Makes dispose run only once, whether it comes from "dispose", disposeAll or a failed
         * push.
         */
        private var disposed = false

        /**
         * The draw used while animating and during track playback. Unlike the settle path in
         * doFrame, it ignores dirty and counts every attempt into both this stage's counters and
         * the plugin-wide stats.
         */
        private fun renderTick() {
            dirty = false
            lastDrawNanos = System.nanoTime()
            applyTransforms()
            // The mirror is drawn first, with the transforms just applied, so both outputs show
            // the same pose.
            mirror?.render(System.nanoTime())
            val drawn = renderer.beginFrame(swapChain, System.nanoTime())
            if (drawn) drawnFrames++ else skippedDraws++
            if (drawn) frameCount++ else skippedFrames++
            if (drawn) {
                renderer.render(view)
                // The readback is requested between render and endFrame, so it reads this frame.
                captureIfPending()
                renderer.endFrame()
                recordFrameTimes()
                if (perfLevel > 0.0) {
                    val drawnAt = System.nanoTime()
                    // Logs on the main thread how long after the vsync the draw finished and how
                    // long the post took to arrive.
                    mainHandler.post { logMainPerf(drawnAt) }
                }
                if (perfLevel >= 1.0) {
                    // flushAndWait blocks the render thread until the GPU finishes. It runs only
                    // at perf level 1 or above, to log the full frame time.
                    engine.flushAndWait()
                    Log.i("MUSEUM_PERF", "live done +" + (System.nanoTime() - frameTimeNanos) / 1_000_000 + " ms")
                }
            }
        }

        private fun logMainPerf(drawnAt: Long) {
            Log.i(
                "MUSEUM_PERF",
                "main +" + (drawnAt - frameTimeNanos) / 100_000 / 10.0 +
                    " took " + (System.nanoTime() - drawnAt) / 100_000 / 10.0 + " ms",
            )
        }

        private fun runTickAndSchedule() {
            tickTask.run()
            // The push waits 15 ms after the posted vsync instead of the default 14, since this
            // draw was itself posted 7 ms after that vsync.
            schedulePush(postedFrameTime, 15L)
        }

        private fun removeModel(slot: Int) {
            // Nothing happens for an empty slot. Otherwise the model's entities leave the scene,
            // the asset is destroyed, and so is every texture that applyTexture added.
            val existing = models.remove(slot) ?: return
            scene.removeEntities(existing.asset.entities)
            assetLoader.destroyAsset(existing.asset)
            for (texture in existing.textures) engine.destroyTexture(texture)
        }

        // Removes the renderables whose names are not in [set] from the scene.
        private fun applyNodeFilter(model: Model, set: Set<String>) {
            // Entities are only removed here. They come back when placeModel re-adds all of the
            // model's entities and then filters them again.
            for (entity in model.asset.renderableEntities) {
                if (model.asset.getName(entity) !in set) scene.removeEntity(entity)
            }
        }

        // Rebuilds the key light when the shadow map size for the quality level changes.
        private fun updateShadowQuality() {
            // Quality 0 uses a 256 shadow map and the other levels use 1024. If the size is
            // unchanged, the light is not rebuilt. The light is destroyed and rebuilt on the same
            // entity because its shadow options are given to the builder.
            val size = if (quality == 0) 256 else 1024
            if (size == shadowSize) return
            shadowSize = size
            engine.lightManager.destroy(lightEntities[0])
            val builder = LightManager.Builder(LightManager.Type.DIRECTIONAL)
                .color(1f, 0.97f, 0.92f)
                .intensity(65_000f)
                .direction(0.5f, -0.75f, -0.45f)
                .castShadows(true)
            val shadow = LightManager.ShadowOptions()
            shadow.mapSize = size
            builder.shadowOptions(shadow).build(engine, lightEntities[0])
        }

        private fun recordFrameTimes() {
            try {
                // GPU durations come in nanoseconds and are stored in milliseconds; for example
                // 8,300,000 ns becomes 8.3. Durations that are not positive are skipped. Any
                // throwable is swallowed, so stats never stop drawing.
                if (renderer.getFrameInfoHistory(frameInfo) > 0) {
                    val gpu = frameInfo[0].gpuFrameDuration
                    if (gpu > 0L) frameTimes.add(gpu / 1e6)
                }
                // Only the x component of the last dynamic-resolution scale is recorded.
                frameScales.add(view.getLastDynamicResolutionScale(resolutionScale)[0].toDouble())
            } catch (e: Throwable) {
            }
            // Keep only the most recent 600 samples.
            if (frameTimes.size > 600) {
                // Example: with 605 samples, the oldest 5 are dropped.
                frameTimes.subList(0, frameTimes.size - 600).clear()
            }
            if (frameScales.size > 600) {
                frameScales.subList(0, frameScales.size - 600).clear()
            }
        }

        // Runs on the main thread.
        private fun pushLatestImage() {
            // The newest image is taken under the lock. If none is there, imageWaiting is set so
            // that onImageAvailable posts this push as soon as an image arrives.
            val image = synchronized(lock) {
                val current = latestImage
                imageWaiting = current == null
                latestImage = null
                current
            } ?: return
            try {
                // A failed push means the texture can no longer take images, so the image is
                // closed and the stage is taken down.
                textureEntry.pushImage(image)
            } catch (e: RuntimeException) {
                Log.w("ConsoleStage", "stage $id: engine gone, stopping ($e)")
                image.close()
                // The stage is taken out and disposed on the render thread, which owns Filament.
                renderHandler.post {
                    stages.remove(id)
                    dispose()
                }
                return
            }
            imageQueue.addLast(image)
            // At most 3 pushed images stay open, plus latestImage, which keeps the total under the
            // reader's limit of 8.
            while (imageQueue.size > 3) imageQueue.removeFirst().close()
        }

        // Posts the image push to the main thread for [delayMs] after [vsync].
        private fun schedulePush(vsync: Long, delayMs: Long = 14L) {
            // Earlier pending pushes are dropped, so only the most recent schedule fires. Example:
            // vsync 1,000,000,000 ns with delay 14 fires at 1014 ms.
            mainHandler.removeCallbacks(pushTask)
            val frameTimeMs = (vsync + delayMs * 1_000_000L) / 1_000_000L
            mainHandler.postAtTime(pushTask, frameTimeMs)
            mirror?.let {
                mainHandler.removeCallbacks(it.pushTask)
                mainHandler.postAtTime(it.pushTask, frameTimeMs)
            }
        }

        // Marks a redraw needed and schedules a frame unless the stage is held.
        private fun requestFrame() {
            // dirty is set even when no frame can be scheduled, so the draw happens once the stage
            // is released from hold or gains a model.
            dirty = true
            if (!held && !frameScheduled && models.isNotEmpty()) {
                frameScheduled = true
                Choreographer.getInstance().postFrameCallback(this)
            }
        }

        // Reads back the frame just rendered when a capture is pending.
        private fun captureIfPending() {
            // The request is cleared before reading, so each capture gets exactly one frame.
            // readPixels completes later on renderHandler, and the PNG is encoded on a new thread
            // so frames are not held up.
            val capture = pendingCapture ?: return
            val path = capture.first
            val done = capture.second
            pendingCapture = null
            val whole = wholeCapture
            val w = width
            val h = height
            // Four bytes per pixel, RGBA. For example, 512 × 512 needs 1,048,576 bytes.
            val buffer = ByteBuffer.allocateDirect(w * h * 4)
            renderer.readPixels(
                0, 0, w, h,
                Texture.PixelBufferDescriptor(
                    buffer, Texture.Format.RGBA, Texture.Type.UBYTE, 1, 0, 0, w, renderHandler,
                ) {
                    Thread { writeCapture(w, h, buffer, whole, path, done) }.start()
                },
            )
        }

        // Writes the captured pixels as a PNG, cropped to the opaque area unless [whole].
        private fun writeCapture(
            w: Int,
            h: Int,
            buffer: ByteBuffer,
            whole: Boolean,
            path: String,
            done: (Boolean) -> Unit,
        ) {
            val ok = try {
                // The buffer is rewound and copied into an array so the pixels can be changed in
                // place.
                val count = w * h
                val pixels = ByteArray(count * 4)
                (buffer as Buffer).rewind()
                buffer.get(pixels)
                var maxX = -1
                var minX = w
                var minY = h
                var maxY = -1
                // Finds the bounding rectangle of all pixels whose alpha is above 8.
                for (y in 0 until h) {
                    for (x in 0 until w) {
                        if ((pixels[(y * w + x) * 4 + 3].toInt() and 0xff) > 8) {
                            if (x < minX) minX = x
                            if (x > maxX) maxX = x
                            if (y < minY) minY = y
                            if (y > maxY) maxY = y
                        }
                    }
                }
                // A frame with no pixel above that alpha writes no file and reports false.
                if (maxX < 0) {
                    false
                } else {
                    // sRGB to linear lookup table.
                    val toLinear = IntArray(256)
                    // Maps each sRGB byte to a linear byte. Example: 128 gives c ≈ 0.502, ((0.502
                    // + 0.055) / 1.055)^2.4 ≈ 0.216, and 0.216 · 255 + 0.5 rounds to 55.
                    for (i in 0 until 256) {
                        val c = i / 255.0
                        val linear = if (c <= 0.04045) c / 12.92 else ((c + 0.055) / 1.055).pow(2.4)
                        toLinear[i] = (linear * 255 + 0.5).toInt().coerceIn(0, 255)
                    }
                    // Each channel is unpremultiplied, converted through the table, and
                    // premultiplied again. Example: value 100 with alpha 200 gives 100 · 255 / 200
                    // = 127, the table gives about 54, and 54 · 200 / 255 = 42. Pixels with alpha
                    // 0 are left as they are.
                    for (i in 0 until count) {
                        val base = i * 4
                        val alpha = pixels[base + 3].toInt() and 0xff
                        if (alpha != 0) {
                            for (channel in 0 until 3) {
                                val index = base + channel
                                var value = pixels[index].toInt() and 0xff
                                if (alpha != 255) {
                                    value = min(255, value * 255 / alpha)
                                }
                                pixels[index] = (toLinear[value] * alpha / 255).toByte()
                            }
                        }
                    }
                    var bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                    bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(pixels))
                    if (!whole) {
                        // The crop is inclusive: minX 10 and maxX 19 give a width of 10.
                        bitmap = Bitmap.createBitmap(bitmap, minX, minY, maxX - minX + 1, maxY - minY + 1)
                    }
                    val file = File(path)
                    file.parentFile?.mkdirs()
                    // The PNG is written to "<path>.part" and then renamed onto path, so nothing
                    // appears at path until compression has finished.
                    val part = File("$path.part")
                    FileOutputStream(part).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    part.renameTo(file)
                }
            } catch (e: Exception) {
                false
            }
            // The outcome is delivered on the main thread; with ToggleAdapter it becomes the reply
            // to "capture".
            mainHandler.post { done(ok) }
        }

        private fun onImageAvailable(source: ImageReader) {
            // Runs on the render thread. acquireLatestImage can throw IllegalStateException, which
            // is treated the same as having no image.
            val image = try {
                source.acquireLatestImage()
            } catch (e: IllegalStateException) {
                null
            }
            if (image == null) return
            // Only the newest unpushed image is kept, and any older one is closed. kick is true
            // when a push earlier found nothing, so that push is posted now instead of waiting for
            // the next schedule.
            val kick = synchronized(lock) {
                latestImage?.close()
                latestImage = image
                val waiting = imageWaiting
                imageWaiting = false
                waiting
            }
            if (kick) mainHandler.post(pushTask)
        }

        // Applies every track frame due at [frameTime], one frame per 1/60 s.
        private fun applyPlayback(frameTime: Long) {
            val frames = playbackFrames ?: return
            if (playbackStart == 0L) playbackStart = frameTime
            // Adding 8 ms rounds to the nearest 60 Hz frame. Example: 40 ms after the start, 48 /
            // 16.67 = 2.88 truncates to 2, so frames 0 to 2 are applied. The result is clamped to
            // the last frame.
            val target = min(frames.size - 1, ((frameTime - playbackStart + 8_000_000L) / 16_666_667L).toInt())
            while (playbackIndex < target) {
                playbackIndex++
                applyOps(frames[playbackIndex])
            }
            // After the last frame the track ends, and the ops deferred by applyBatch run in the
            // order they arrived.
            if (playbackIndex == frames.size - 1) {
                playbackFrames = null
                applyOps(pendingOps)
                pendingOps.clear()
            }
        }

        private fun opDouble(map: Map<String, Any>, key: String, default: Double): Double {
            // Non-numeric or missing values fall back to the default.
            return (map[key] as? Number)?.toDouble() ?: default
        }

        // Writes each model's transform from its placement, the grow animation and the camera sway.
        private fun applyTransforms() {
            val seconds = (System.nanoTime() - startNanos) / 1e9
            val previous = swayCurrent
            val target = swayTarget
            // Sway moves 8% of the remaining distance on each call and snaps to the target once
            // within 0.0001. Example: from 0 toward 0.2, one call gives 0.016.
            swayCurrent = previous + (target - previous) * 0.08
            if (abs(target - swayCurrent) < 0.0001) {
                swayCurrent = swayTarget
            }
            // The eased amplitude swings yaw back and forth with a 9-second period.
            val sway = swayCurrent * sin(seconds * 2 * PI / 9.0)
            val tm = engine.transformManager
            val now = System.nanoTime()
            for (model in models.values) {
                var grow = 1.0
                if (model.fadeStart > 0L) {
                    // Grow eases out with a cubic: progress 0.5 gives rest 0.5 and grow 1 − 0.125
                    // = 0.875. While progress is below 1, dirty stays set so frames continue; at
                    // 1, fadeStart becomes −1 and the model is settled.
                    val progress = ((now - model.fadeStart) / fadeDurationNanos).coerceIn(0.0, 1.0)
                    if (progress >= 1.0) {
                        model.fadeStart = -1L
                    } else {
                        dirty = true
                    }
                    val rest = 1 - progress
                    grow = 1 - rest * rest * rest
                }
                // fit[3] scales the model to its requested width, and model.scale is applied on
                // top. During grow the size rises from 60% to 100%.
                val scale = model.fit[3] * (model.scale * (0.4 * grow + 0.6)).toFloat()
                val yawAngle = model.yaw + sway
                val cy = cos(yawAngle).toFloat()
                val sy = sin(yawAngle).toFloat()
                val cp = cos(model.pitch).toFloat()
                val sp = sin(model.pitch).toFloat()
                // Column-major rotation that equals Rx(pitch)·Ry(yaw): yaw turns about y first,
                // then pitch turns about the world x axis.
                val rotation = floatArrayOf(cy, sp * sy, -cp * sy, 0f, 0f, cp, sp, 0f, sy, -sp * cy, cp * cy, 0f)
                val cr = cos(model.roll).toFloat()
                val sr = sin(model.roll).toFloat()
                // A rotation about z; multiplied on the right below, so roll is applied first, in
                // model space.
                val rollMatrix = floatArrayOf(cr, sr, 0f, 0f, -sr, cr, 0f, 0f, 0f, 0f, 1f, 0f)
                val combined = FloatArray(12)
                for (col in 0 until 3) {
                    for (row in 0 until 3) {
                        var sum = 0f
                        for (k in 0 until 3) {
                            // combined = rotation · roll, stored column-major in the first three
                            // columns of a 4×4 layout.
                            sum += rotation[k * 4 + row] * rollMatrix[col * 4 + k]
                        }
                        combined[col * 4 + row] = sum
                    }
                }
                val matrix = FloatArray(16)
                for (col in 0 until 3) {
                    for (row in 0 until 3) {
                        val index = col * 4 + row
                        matrix[index] = combined[index] * scale
                    }
                }
                val position = floatArrayOf(
                    model.posX.toFloat(),
                    (model.lift - (1 - grow) * 0.12).toFloat(),
                    model.posZ.toFloat(),
                )
                // Places the bottom centre of the model's bounds at the position.
                for (i in 0 until 3) {
                    // The translation is the target position minus the scaled and rotated fit
                    // point. For example, with identity rotation, scale 1 and a bounds bottom at y
                    // = −1, the translation's y is lift + 1.
                    matrix[i + 12] = position[i] -
                        (matrix[i] * model.fit[0] + matrix[i + 4] * model.fit[1] + matrix[i + 8] * model.fit[2])
                }
                matrix[15] = 1f
                tm.setTransform(tm.getInstance(model.asset.root), matrix)
            }
        }

        // Runs on the main thread after the engine resources are gone.
        private fun releaseOutputs() {
            // Runs after dispose has destroyed the swap chains and flushed the engine, so the
            // readers can be closed without Filament still drawing into them.
            mirror?.release()
            synchronized(lock) {
                latestImage?.close()
                latestImage = null
            }
            textureEntry.release()
            for (image in imageQueue) image.close()
            imageQueue.clear()
            reader.close()
        }

        fun grow() {
            // Only when appear is on. It restarts the grow for every model that is currently
            // visible.
            if (!appear) return
            val now = System.nanoTime()
            for (model in models.values) {
                if (model.visible) model.fadeStart = now
            }
            dirty = true
            requestFrame()
        }

        fun setHeld(enabled: Boolean) {
            // Holding clears frameScheduled and removes the callback. Releasing requests a frame,
            // which draws if anything is dirty.
            if (held == enabled) return
            held = enabled
            if (enabled) {
                frameScheduled = false
                Choreographer.getInstance().removeFrameCallback(this)
            } else {
                requestFrame()
            }
        }

        // Replaces the base color map of [node] with the image at [path].
        fun applyTexture(slot: Int, node: String, path: String?): Boolean {
            val model = models[slot] ?: return false
            val entity = model.asset.getFirstEntityByName(node)
            // Entity 0 means no node by that name was found.
            if (entity == 0 || path == null) return false
            val bitmap = BitmapFactory.decodeFile(
                path,
                BitmapFactory.Options().also {
                    it.inPreferredConfig = Bitmap.Config.ARGB_8888
                },
            ) ?: return false
            // Decoded ARGB_8888 bitmap pixels are uploaded as RGBA bytes into an sRGB texture with
            // mipmaps, so the image is sampled in linear space.
            val texture = Texture.Builder()
                .width(bitmap.width)
                .height(bitmap.height)
                .levels(0xff)
                .sampler(Texture.Sampler.SAMPLER_2D)
                .format(Texture.InternalFormat.SRGB8_A8)
                .usage(536)
                .build(engine)
            val pixels = ByteBuffer.allocateDirect(bitmap.byteCount).order(ByteOrder.nativeOrder())
            bitmap.copyPixelsToBuffer(pixels)
            (pixels as Buffer).flip()
            bitmap.recycle()
            texture.setImage(engine, 0, Texture.PixelBufferDescriptor(pixels, Texture.Format.RGBA, Texture.Type.UBYTE))
            texture.generateMipmaps(engine)

            val rm = engine.renderableManager
            val instance = rm.getInstance(entity)
            // A node that has no renderable cannot take the texture, so the texture is destroyed
            // and the call reports false.
            if (instance == 0) {
                engine.destroyTexture(texture)
                return false
            }
            val sampler = TextureSampler(
                TextureSampler.MinFilter.LINEAR_MIPMAP_LINEAR,
                TextureSampler.MagFilter.LINEAR,
                TextureSampler.WrapMode.CLAMP_TO_EDGE,
            )
            sampler.setAnisotropy(8f)

            val count = rm.getPrimitiveCount(instance)
            // Every primitive of the node gets the same texture and sampler as its base color map.
            for (i in 0 until count) {
                rm.getMaterialInstanceAt(instance, i).setParameter("baseColorMap", texture, sampler)
            }

            // Tracked so that removeModel destroys the texture along with the model.
            model.textures.add(texture)
            requestFrame()
            return true
        }

        // Keeps frames coming for 150 ms after a batch.
        fun markBatch() {
            // Only the perf log reads requestCount. The deadline only ever moves later, so a batch
            // never cuts an ongoing track animation short.
            requestCount++
            animUntil = max(animUntil, System.nanoTime() + 150_000_000L)
            requestFrame()
        }

        fun setOnlyNodes(slot: Int, nodes: List<String>) {
            val model = models[slot] ?: return
            val only = nodes.toSet()
            // The set is stored so that placeModel applies it again each time it re-adds the
            // model's entities.
            model.onlyNodes = only
            applyNodeFilter(model, only)
            requestFrame()
        }

        fun placeModel(
            slot: Int,
            x: Double,
            z: Double,
            yaw: Double,
            pitch: Double,
            lift: Double,
            scale: Double,
            visible: Boolean,
            roll: Double = 0.0,
            shadow: Boolean? = null,
        ) {
            // Nothing happens without a model in the slot, not even a frame request.
            val model = models[slot] ?: return
            model.posX = x
            model.posZ = z
            model.yaw = yaw
            model.pitch = pitch
            model.lift = lift
            model.scale = scale
            model.roll = roll
            // Shadow casting changes on every renderable only when a value is given and it differs
            // from the stored one.
            if (shadow != null && shadow != model.shadow) {
                model.shadow = shadow
                val rm = engine.renderableManager
                for (entity in model.asset.renderableEntities) {
                    rm.setCastShadows(rm.getInstance(entity), shadow)
                }
                dirty = true
            }
            if (model.visible != visible) {
                model.visible = visible
                if (visible) {
                    // Only the first appearance grows in.
                    if (model.fadeStart == 0L) {
                        // fadeStart 0 means the model has never been shown. With appear on it
                        // starts growing now; otherwise −1 marks it settled with no grow.
                        model.fadeStart = if (appear) System.nanoTime() else -1L
                    }
                    // All entities are added, then the stored node filter removes the excluded
                    // ones again.
                    scene.addEntities(model.asset.entities)
                    model.onlyNodes?.let { applyNodeFilter(model, it) }
                } else {
                    scene.removeEntities(model.asset.entities)
                }
            }
            requestFrame()
        }

        // Plays a list of op frames, one per 1/60 s.
        fun setTrack(frames: List<List<Map<String, Any>>>) {
            // Setting a new track resets playback and drops ops deferred by a previous one.
            // animUntil covers every frame at 60 Hz plus 400 ms; for example 30 frames give 500 ms
            // + 400 ms = 900 ms.
            if (frames.isEmpty()) return
            playbackFrames = frames
            pendingOps.clear()
            playbackStart = 0L
            playbackIndex = -1
            animUntil = System.nanoTime() + frames.size * 16_666_667L + 400_000_000L
            requestFrame()
        }

        fun setAppear(enabled: Boolean) {
            appear = enabled
        }

        // Offsets the named nodes from their original local transforms.
        fun shiftNodes(slot: Int, nodes: List<String>, dx: Float, dy: Float, dz: Float) {
            val model = models[slot] ?: return
            val tm = engine.transformManager
            for (name in nodes) {
                val entity = model.asset.getFirstEntityByName(name)
                if (entity == 0) continue
                val instance = tm.getInstance(entity)
                // The first time a node is moved, its current local transform is cached, and
                // offsets are always applied to that copy. Shifting dx 0.1 twice leaves the node
                // 0.1 from its original place, not 0.2.
                val saved = model.matrixCache.getOrPut(entity) {
                    FloatArray(16).also { tm.getTransform(instance, it) }
                }
                val matrix = saved.copyOf()
                matrix[12] += dx; matrix[13] += dy; matrix[14] += dz
                tm.setTransform(instance, matrix)
            }
            requestFrame()
        }

        // Rotates the named nodes about the x axis through the pivot (y, z) of
        // [about], starting from their original local transforms.
        fun rotateNodes(slot: Int, nodes: List<String>, about: List<Double>, angle: Float) {
            val model = models[slot] ?: return
            val tm = engine.transformManager
            // Only about[1] and about[2] are read, and missing entries count as 0.
            val c = cos(angle.toDouble()).toFloat()
            val s = sin(angle.toDouble()).toFloat()
            val pivotY = about.getOrElse(1) { 0.0 }.toFloat()
            val pivotZ = about.getOrElse(2) { 0.0 }.toFloat()
            for (name in nodes) {
                val entity = model.asset.getFirstEntityByName(name)
                if (entity == 0) continue
                val instance = tm.getInstance(entity)
                val saved = model.matrixCache.getOrPut(entity) {
                    FloatArray(16).also { tm.getTransform(instance, it) }
                }
                val matrix = saved.copyOf()
                // The rotation is applied in the parent's space to the y and z rows of every
                // column. The basis columns (w = 0) just rotate, and the translation (w = 1)
                // rotates about the pivot. Example: translation (y, z) = (1, 0), pivot 0, angle
                // π/2 gives (0, 1).
                for (col in 0 until 4) {
                    // Only the translation column is offset by the pivot.
                    val w = if (col == 3) 1f else 0f
                    val yIndex = col * 4 + 1
                    val zIndex = col * 4 + 2
                    val py = pivotY * w
                    val y = saved[yIndex] - py
                    val pz = w * pivotZ
                    val z = saved[zIndex] - pz
                    matrix[yIndex] = c * y - s * z + py
                    matrix[zIndex] = y * s + z * c + pz
                }
                // Like shiftNodes, the result replaces the transform rather than adding to it, so
                // repeated turns do not accumulate.
                tm.setTransform(instance, matrix)
            }
            requestFrame()
        }

        fun unloadModel(slot: Int) {
            // requestFrame is called even for an empty slot. With no models left it schedules
            // nothing, but dirty stays set for the next model.
            removeModel(slot)
            requestFrame()
        }

        /**
         * Runs on the render thread, whose Choreographer received the callback. Before animUntil
         * it draws through renderTick, at most once per 12 ms: during playback the draw is posted
         * 7 ms after vsync, otherwise it runs at once. After that, it redraws only when dirty or
         * when the refresh timeout passes, and then decides whether to keep the callback going.
         */
        override fun doFrame(vsync: Long) {
            if (!frameScheduled) return
            frameTimeNanos = vsync
            // playing is read before applyPlayback, so the frame on which the track ends still
            // takes the delayed-draw path.
            val playing = playbackFrames != null
            applyPlayback(vsync)
            if (vsync < animUntil) {
                // Animate at most one frame per 12 ms.
                if (vsync - lastFrameNanos < 12_000_000L) {
                    Choreographer.getInstance().postFrameCallback(this)
                    return
                }
                lastFrameNanos = vsync
                if (perfLevel > 0.0) {
                    Log.i(
                        "MUSEUM_PERF",
                        "gl " + id + " vsync " + vsync / 1_000_000 % 100_000 + " at +" +
                            (System.nanoTime() - vsync) / 1_000_000 + " new " + (requestCount - lastRequestCount),
                    )
                }
                lastRequestCount = requestCount
                val start = System.nanoTime()
                if (playing) {
                    renderHandler.removeCallbacks(drawTask)
                    postedFrameTime = vsync
                    // postAtTime takes milliseconds, so vsync + 7 ms is converted. Any draw still
                    // pending from an earlier vsync is removed first.
                    renderHandler.postAtTime(drawTask, (vsync + 7_000_000L) / 1_000_000L)
                } else {
                    tickTask.run()
                    schedulePush(vsync)
                }
                if (perfLevel > 0.0) {
                    Log.i(
                        "MUSEUM_PERF",
                        "gl draw " + (System.nanoTime() - start) / 100_000 / 10.0 +
                            " ms drawn " + drawnFrames + " skipped " + skippedDraws,
                    )
                }
            } else if (dirty || vsync - lastDrawNanos > (if (quality == 0) 60_000_000L else 30_000_000L)) {
                dirty = false
                lastDrawNanos = vsync
                val start = System.nanoTime()
                applyTransforms()
                mirror?.render(vsync)
                // Frames drawn here do not touch the stats counters, which renderTick alone
                // updates.
                if (renderer.beginFrame(swapChain, vsync)) {
                    renderer.render(view)
                    captureIfPending()
                    renderer.endFrame()
                    schedulePush(vsync)
                } else {
                    // The GPU skipped this frame: it is drawn again at the next vsync.
                    dirty = true
                }
                val ms = (System.nanoTime() - start) / 1e6
                if (ms > 12.0) {
                    Log.i("MUSEUM_PERF", "stage " + id + " draw " + String.format("%.1f", ms) + " ms")
                }
                if (perfLevel > 0.0) {
                    Log.i("MUSEUM_PERF", "gl " + id + " settle draw " + String.format("%.1f", ms) + " ms")
                }
            }
            // animUntil is compared with the current time, not vsync, so the extra frame after an
            // animation ends starts once the deadline has really passed.
            val animating = System.nanoTime() < animUntil
            // Draw one more frame once an animation ends.
            if (!animating && wasAnimating) {
                dirty = true
            }
            wasAnimating = animating
            // The callback stops only when there is no sway, no animation and nothing dirty. A
            // later requestFrame starts it again.
            if (swayTarget == 0.0 && swayCurrent == 0.0 && !animating && !dirty) {
                frameScheduled = false
            } else {
                Choreographer.getInstance().postFrameCallback(this)
            }
        }

        // Stores a loaded asset in [slot], scaled so its bounds are [width] wide.
        fun attachModel(slot: Int, loaded: FilamentAsset, width: Double): Boolean {
            removeModel(slot)
            // fit stores the bottom centre of the bounds (center.y − half.y) and a scale of width
            // / (2 · half-extent x). Example: a model 0.5 wide with width 1.0 gets scale 2.
            val box = loaded.boundingBox
            val center = box.center
            val half = box.halfExtent
            val fitScale = (width / (half[0] * 2.0)).toFloat()
            // Any model already in the slot is removed first. The new model starts invisible, so
            // its entities join the scene only when placeModel makes it visible. The method always
            // returns true.
            models[slot] = Model(loaded, floatArrayOf(center[0], center[1] - half[1], center[2], fitScale))
            applyTransforms()
            requestFrame()
            return true
        }

        @Suppress("UNCHECKED_CAST")
        fun applyOps(ops: List<Map<String, Any>>) {
            for (op in ops) {
                // A missing slot means slot 0. Ops with an unknown "op" value are skipped.
                val slot = (op["slot"] as? Number)?.toInt() ?: 0
                // The "place" op passes no shadow value, so ops never change shadow casting.
                when (op["op"]) {
                    "place" -> placeModel(
                        slot,
                        opDouble(op, "x", 0.0),
                        opDouble(op, "z", 0.0),
                        opDouble(op, "yaw", 0.0),
                        opDouble(op, "pitch", 0.0),
                        opDouble(op, "lift", 0.0),
                        opDouble(op, "scale", 1.0),
                        (op["visible"] as? Boolean) ?: true,
                        opDouble(op, "roll", 0.0),
                    )
                    "camera" -> camera(
                        opDouble(op, "height", 0.35),
                        opDouble(op, "distance", 4.0),
                        opDouble(op, "target", 0.25),
                        opDouble(op, "fov", 16.0),
                        opDouble(op, "sway", 0.0),
                        opDouble(op, "above", 0.0),
                        opDouble(op, "below", 0.0),
                    )
                    "shift" -> shiftNodes(
                        slot,
                        (op["nodes"] as? List<String>) ?: emptyList(),
                        opDouble(op, "dx", 0.0).toFloat(),
                        opDouble(op, "dy", 0.0).toFloat(),
                        opDouble(op, "dz", 0.0).toFloat(),
                    )
                    "only" -> setOnlyNodes(slot, (op["nodes"] as? List<String>) ?: emptyList())
                    "turn" -> {
                        val nodes = (op["nodes"] as? List<String>) ?: emptyList()
                        val about = (op["about"] as? List<Number>)?.map { it.toDouble() } ?: emptyList()
                        rotateNodes(slot, nodes, about, opDouble(op, "angle", 0.0).toFloat())
                    }
                }
            }
        }

        // Ops arriving during a track are held until it ends.
        fun applyBatch(ops: List<Map<String, Any>>) {
            // During a track, ops are kept in pendingOps in arrival order so they cannot conflict
            // with the track's frames.
            if (playbackFrames != null) {
                pendingOps.addAll(ops)
            } else {
                applyOps(ops)
            }
        }

        fun applyQuality() {
            // The default is 0, 2 or 4 samples for quality 0, 1 or 2. A looked-up value of 1.0
            // means 4 samples. Anything at or below 1 sample turns MSAA off, with sampleCount kept
            // at least 1.
            val msaaSetting = StageConfig.lookupStageValue("msaa", if (quality == 0) 0.0 else if (quality == 1) 2.0 else 4.0)
            val samples = if (msaaSetting == 1.0) 4 else msaaSetting.toInt()
            val msaa = view.multiSampleAntiAliasingOptions
            msaa.enabled = samples > 1
            msaa.sampleCount = samples.coerceAtLeast(1)
            view.multiSampleAntiAliasingOptions = msaa
            val dynamic = view.dynamicResolutionOptions
            val metrics = context.resources.displayMetrics
            // A screen of at most 400,000 pixels counts as small. For example, 720 × 1280 =
            // 921,600 does not.
            val smallScreen = metrics.widthPixels.toLong() * metrics.heightPixels <= 400_000L
            // By default dynamic resolution is on only below quality 2 and on screens that are not
            // small. The scale range defaults to 0.5..0.8 at quality 0 and 0.7..1.0 otherwise.
            dynamic.enabled = StageConfig.lookupStageValue("dyn", if (quality != 2 && !smallScreen) 1.0 else 0.0) > 0.0
            dynamic.homogeneousScaling = true
            dynamic.minScale = StageConfig.lookupStageValue("min", if (quality == 0) 0.5 else 0.7).toFloat()
            dynamic.maxScale = StageConfig.lookupStageValue("scale", if (quality == 0) 0.8 else 1.0).toFloat()
            dynamic.quality = View.QualityLevel.MEDIUM
            dynamic.sharpness = 0.3f
            view.dynamicResolutionOptions = dynamic
            view.setShadowingEnabled(StageConfig.lookupStageValue("shadow", 1.0) > 0.0)
            // The shadow map size may change with quality, and the frame request redraws with the
            // new settings.
            updateShadowQuality()
            requestFrame()
        }

        // Screen-space bounds (0..1) and world-space bounds of the node, or of
        // every renderable when [node] is "*". With [atRest] the model is
        // measured at its unplaced pose.
        fun getNodeBounds(slot: Int, node: String, atRest: Boolean): Map<String, Double>? {
            val model = models[slot] ?: return null
            // "*" takes every renderable that the model's node filter keeps. A name takes its
            // first matching entity, and a name with no match gives null.
            val entities = if (node == "*") {
                model.asset.renderableEntities.filter {
                    model.onlyNodes?.contains(model.asset.getName(it)) ?: true
                }
            } else {
                listOf(model.asset.getFirstEntityByName(node)).filter { it != 0 }
            }
            if (entities.isEmpty()) return null
            // With atRest, placement, sway and grow are zeroed so that applyTransforms poses the
            // model unplaced. They are saved here and restored afterwards.
            val saved = doubleArrayOf(model.posX, model.posZ, model.yaw, model.pitch, model.lift, model.scale, swayCurrent)
            val savedFade = model.fadeStart
            if (atRest) {
                model.posX = 0.0; model.posZ = 0.0; model.yaw = 0.0
                model.pitch = 0.0; model.lift = 0.0; model.scale = 1.0
                swayCurrent = 0.0; model.fadeStart = -1L
            }
            applyTransforms()
            val rm = engine.renderableManager
            val tm = engine.transformManager
            val viewMatrix = DoubleArray(16).also { camera.getViewMatrix(it) }
            val projection = DoubleArray(16).also { camera.getProjectionMatrix(it) }
            val worldMin = DoubleArray(3) { 1e9 }
            val worldMax = DoubleArray(3) { -1e9 }
            var left = 1e9
            var right = -1e9
            var bottom = -1e9
            var top = 1e9
            for (entity in entities) {
                val renderable = rm.getInstance(entity)
                // Non-renderable entities are skipped for "*". A named node with no renderable
                // keeps the box as constructed, so only its world transform places the corners.
                if (renderable == 0 && node == "*") continue
                val box = Box()
                if (renderable != 0) rm.getAxisAlignedBoundingBox(renderable, box)
                val transform = FloatArray(16).also { tm.getWorldTransform(tm.getInstance(entity), it) }
                val center = box.center
                val extent = box.halfExtent
                // The 8 box corners are taken from the bits of corner and go through the world
                // transform, which also accumulates world bounds. They then go through the view
                // and projection matrices.
                for (corner in 0 until 8) {
                    val x = center[0] + if (corner and 1 == 0) -extent[0] else extent[0]
                    val y = center[1] + if (corner and 2 == 0) -extent[1] else extent[1]
                    val z = center[2] + if (corner and 4 == 0) -extent[2] else extent[2]
                    val point = DoubleArray(4)
                    for (axis in 0 until 3) {
                        point[axis] = (transform[axis] * x + transform[axis + 4] * y +
                            transform[axis + 8] * z + transform[axis + 12]).toDouble()
                        worldMin[axis] = min(worldMin[axis], point[axis])
                        worldMax[axis] = max(worldMax[axis], point[axis])
                    }
                    point[3] = 1.0
                    val eye = DoubleArray(4)
                    for (row in 0 until 4) {
                        eye[row] = (0 until 4).sumOf { viewMatrix[it * 4 + row] * point[it] }
                    }
                    val clip = DoubleArray(4)
                    for (row in 0 until 4) {
                        clip[row] = (0 until 4).sumOf { projection[it * 4 + row] * eye[it] }
                    }
                    // NDC is mapped to 0..1 with y flipped, so NDC y = 1 becomes screen 0, the
                    // top, and top is the smallest value.
                    val screenX = (clip[0] / clip[3] + 1) / 2
                    val screenY = (1 - clip[1] / clip[3]) / 2
                    left = min(left, screenX)
                    right = max(right, screenX)
                    top = min(top, screenY)
                    bottom = max(bottom, screenY)
                }
            }
            // The saved pose is restored and applied again, so the live transforms are as they
            // were before the measurement.
            if (atRest) {
                model.posX = saved[0]; model.posZ = saved[1]; model.yaw = saved[2]
                model.pitch = saved[3]; model.lift = saved[4]; model.scale = saved[5]
                swayCurrent = saved[6]; model.fadeStart = savedFade
                applyTransforms()
            }
            return mapOf(
                "left" to left,
                "top" to top,
                "right" to right,
                "bottom" to bottom,
                "minX" to worldMin[0],
                "minY" to worldMin[1],
                "minZ" to worldMin[2],
                "maxX" to worldMax[0],
                "maxY" to worldMax[1],
                "maxZ" to worldMax[2],
            )
        }

        // Sets up the camera; [above] and [below] widen the view by those
        // fractions of the frame. Returns where the target point lies down the
        // frame, from 0 (top) to 1 (bottom).
        fun camera(
            eyeHeight: Double,
            distance: Double,
            target: Double,
            fovDegrees: Double,
            swayRadians: Double,
            above: Double = 0.0,
            below: Double = 0.0,
        ): Double {
            camHeight = eyeHeight
            camDistance = distance
            camTarget = target
            swayTarget = swayRadians
            val up = above.coerceAtLeast(0.0)
            val down = below.coerceAtLeast(0.0)
            val slack = 1 + up + down
            val halfFov = Math.toRadians(fovDegrees) / 2
            val vertical = Math.toDegrees(atan(tan(halfFov) * slack) * 2)
            val aspect = width / height.toDouble()
            camera.setProjection(vertical, aspect, 0.05, 40.0, Camera.Fov.VERTICAL)
            // The shift moves the original frame down by the added top margin. In the example it
            // is −0.25 / 2.5 = −0.1.
            val shift = -(up - down) / (2 * slack)
            camera.setShift(0.0, shift)
            camera.lookAt(
                0.0, camHeight, camDistance, // eye
                0.0, camTarget, 0.0, // center
                0.0, 1.0, 0.0, // up
            )
            // The mirror uses the same projection and shift and reflects this camera's pose.
            mirror?.setCamera(camera, vertical, aspect, shift)
            requestFrame()
            // Returns where the origin, the floor point under the look-at target, lies in the
            // frame. Its angle below the view axis is projected and offset by the top margin. With
            // the defaults the angle is 0.0873 − 0.0250 rad, tan ≈ 0.0623, and 0.0623 · 0.5 /
            // 0.1405 + 0.5 ≈ 0.72.
            val base = atan2(camHeight - camTarget, camDistance)
            return (up + (tan(atan2(camHeight, camDistance) - base) * 0.5 / tan(halfFov) + 0.5)) / slack
        }

        // Renders the next frame into a PNG at [path]; [done] gets the outcome.
        fun capture(path: String, whole: Boolean, done: (Boolean) -> Unit) {
            // Running grows are ended so the captured frame shows every model settled.
            for (model in models.values) {
                if (model.fadeStart > 0L) model.fadeStart = -1L
            }
            // An earlier pending capture is failed before being replaced, so each callback is
            // invoked once.
            pendingCapture?.second?.invoke(false) // a superseded capture fails
            wholeCapture = whole
            pendingCapture = path to done
            dirty = true
            requestFrame()
        }

        fun dispose() {
            // The order matters. Callbacks are cancelled first so nothing draws again, then models
            // and Filament objects are destroyed. flushAndWait lets the GPU finish before the
            // pending pushes are removed and the readers are released on the main thread.
            if (disposed) return
            disposed = true
            frameScheduled = false
            Choreographer.getInstance().removeFrameCallback(this)
            renderHandler.removeCallbacks(tickTask)
            renderHandler.removeCallbacks(drawTask)
            for (slot in models.keys.toList()) removeModel(slot)
            // A capture still waiting for a frame gets none now, so it fails.
            pendingCapture?.second?.invoke(false)
            pendingCapture = null
            engine.destroyRenderer(renderer)
            engine.destroyView(view)
            view.colorGrading?.let { engine.destroyColorGrading(it) }
            engine.destroyScene(scene)
            engine.destroyCameraComponent(cameraEntity)
            for (light in lightEntities) engine.destroyEntity(light)
            engine.destroySwapChain(swapChain)
            mirror?.destroy()
            engine.flushAndWait()
            mainHandler.removeCallbacks(pushTask)
            mirror?.let { mainHandler.removeCallbacks(it.pushTask) }
            // The outputs are released on the main thread, after any queued push.
            mainHandler.post { releaseOutputs() }
        }

        // The handle for one loaded model.
        private inner class Model(
            val asset: FilamentAsset,
            // Bounds bottom centre (x, y, z) and the scale that fits the requested width.
            val fit: FloatArray,
        ) {
            /**
             * Placement set by placeModel and read by applyTransforms. A new model is at the
             * origin with scale 1.
             */
            var posX = 0.0
            var posZ = 0.0
            var yaw = 0.0
            var pitch = 0.0
            var roll = 0.0
            var lift = 0.0
            var scale = 1.0
            /**
             * A new model is not in the scene; placeModel adds its entities when visible first
             * becomes true.
             */
            var visible = false
            // System.nanoTime when the grow started; -1 once settled, 0 before the first appearance.
            var fadeStart = 0L
            // When set, only renderables with these names are drawn.
            var onlyNodes: Set<String>? = null
            // Original local transforms of nodes moved by shift and turn ops.
            val matrixCache = HashMap<Int, FloatArray>()
            // Textures uploaded for this model, destroyed with it.
            val textures = ArrayList<Texture>()
            /**
             * The value placeModel compares against. Renderables are changed only when a different
             * value is requested.
             */
            var shadow = true
        }

        // Renders the scene from a camera mirrored about the floor into a
        // half-size second texture.
        private inner class MirrorView(
            private val textureEntry: TextureRegistry.ImageTextureEntry,
        ) {
            /**
             * Half the stage size, but at least 16 pixels: 512 becomes 256 and 20 becomes 16.
             */
            private val width = (this@Stage.width / 2).coerceAtLeast(16)
            private val height = (this@Stage.height / 2).coerceAtLeast(16)
            private val reader = ImageReader.newInstance(
                width, height, PixelFormat.RGBA_8888, 8,
                HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE or HardwareBuffer.USAGE_GPU_COLOR_OUTPUT,
            )
            private val lock = Any()
            private var latestImage: Image? = null
            private val imageQueue = ArrayDeque<Image>()
            /**
             * Created without the readable flag, since captures read only the main swap chain.
             */
            private val swapChain = engine.createSwapChain(reader.surface, SwapChainFlags.CONFIG_TRANSPARENT)
            private val renderer = engine.createRenderer().also { r ->
                val clear = r.getClearOptions()
                clear.clear = true
                clear.clearColor = floatArrayOf(0f, 0f, 0f, 0f)
                r.setClearOptions(clear)
            }
            private val cameraEntity = EntityManager.get().create()
            private val camera = engine.createCamera(cameraEntity)
                .also { it.setExposure(13.0f, 0.008f, 100.0f) }
            /**
             * The mirror view draws the stage's shared scene. Front-face winding is inverted
             * because the reflected camera flips handedness, and shadows are off.
             */
            private val view = engine.createView().also {
                it.scene = scene
                it.camera = camera
                it.viewport = Viewport(0, 0, width, height)
                it.blendMode = View.BlendMode.TRANSLUCENT
                it.antiAliasing = View.AntiAliasing.NONE
                it.setFrontFaceWindingInverted(true)
                it.setShadowingEnabled(false)
                it.colorGrading = ColorGrading.Builder()
                    .toneMapper(ToneMapper.ACES())
                    .contrast(1.12f)
                    .saturation(1.1f)
                    .build(engine)
            }

            init {
                reader.setOnImageAvailableListener({ onImageAvailable(it) }, renderHandler)
            }

            val pushTask = Runnable { push() }

            /**
             * Unlike the stage, the mirror keeps no waiting flag, so its push happens only when
             * schedulePush fires.
             */
            private fun onImageAvailable(source: ImageReader) {
                val image = try {
                    source.acquireLatestImage()
                } catch (e: IllegalStateException) {
                    null
                }
                if (image == null) return
                synchronized(lock) {
                    latestImage?.close()
                    latestImage = image
                }
            }

            // Runs on the main thread.
            private fun push() {
                // The image is taken under the lock. If none has arrived, the push does nothing
                // and the texture keeps its last image.
                val img = synchronized(lock) {
                    latestImage.also { latestImage = null }
                } ?: return
                try {
                    textureEntry.pushImage(img)
                } catch (e: RuntimeException) {
                    // A failed push only closes the image; taking the stage down is left to the
                    // main output's push.
                    img.close()
                    return
                }
                imageQueue.addLast(img)
                // Like the main output, at most 3 pushed images stay open.
                while (imageQueue.size > 3) imageQueue.removeFirst().close()
            }

            /**
             * The projection and shift are copied from the main camera so both outputs frame the
             * same way.
             */
            fun setCamera(main: Camera, fov: Double, aspect: Double, shift: Double) {
                camera.setProjection(fov, aspect, 0.05, 40.0, Camera.Fov.VERTICAL)
                camera.setShift(0.0, shift)
                val m = DoubleArray(16)
                // Negating the y row of the main camera's model matrix reflects its pose about the
                // plane y = 0. For example, an eye at height 0.35 becomes one at −0.35, looking up
                // at the scene.
                main.getModelMatrix(m)
                // Reflect the main camera about the floor by negating the y row.
                for (c in 0 until 4) {
                    val index = c * 4 + 1
                    m[index] = -m[index]
                }
                camera.setModelMatrix(m)
            }

            /**
             * The mirror view shares the stage's scene, so the scene is destroyed by Stage.dispose
             * and not here.
             */
            fun destroy() {
                engine.destroyRenderer(renderer)
                engine.destroyView(view)
                view.colorGrading?.let { engine.destroyColorGrading(it) }
                engine.destroyCameraComponent(cameraEntity)
                engine.destroySwapChain(swapChain)
            }

            fun render(frameTime: Long) {
                // When beginFrame declines a frame, the mirror simply keeps its previous image.
                if (renderer.beginFrame(swapChain, frameTime)) {
                    renderer.render(view)
                    renderer.endFrame()
                }
            }

            /**
             * Called on the main thread from releaseOutputs, after the engine has been flushed.
             */
            fun release() {
                synchronized(lock) {
                    latestImage?.close()
                    latestImage = null
                }
                textureEntry.release()
                for (img in imageQueue) img.close()
                imageQueue.clear()
                reader.close()
            }
        }
    }
}
