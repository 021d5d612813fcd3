/*
 * Robolectric tests of the bravitor/console3d channel through a LauncherRig. Each test calls the
 * channel as Dart would and turns the main looper until the reply arrives. They cover creating
 * stages and their textures, loading models from files, assets and YDM1 files sealed with AES-GCM,
 * and placing, shifting, turning and scaling nodes, checked by their bounds. They also cover frame
 * tracks, labels, captures, holding frames, stats, quality, and disposal. Most tests build a stage
 * with shown and read node bounds through box, compared within 1e-4.
 */
package app.bios

import android.app.ActivityManager
import android.content.Context
import android.os.Looper
import com.bravitor.bravitor_app.LauncherRig
import com.google.android.filament.Renderer
import io.flutter.embedding.engine.dart.DartExecutor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.time.Duration
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.imageio.ImageIO

/** The "bravitor/console3d" channel as MainActivity wires it, drawing through the Filament stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class Console3dPluginTest {
    private lateinit var rig: LauncherRig
    private lateinit var dart: DartExecutor
    private var closed = false

    @Before fun start() {
        rig = LauncherRig()
        dart = rig.dart
    }

    @After fun close() {
        if (!closed) rig.close()
    }

    /** Runs the main looper until [done], the clock moving 16 ms every fifth turn; at most [turns] turns. */
    private fun settle(turns: Int = 1000, done: () -> Boolean = { false }): Boolean {
        // done is checked before each turn. Every fifth turn moves the clock 16 ms so that frame
        // callbacks fire, and the other turns only run due tasks. The 2 ms sleep gives other
        // threads time to post back between turns.
        for (turn in 0 until turns) {
            if (done()) return true
            shadowOf(Looper.getMainLooper()).run { if (turn % 5 == 4) idleFor(Duration.ofMillis(16)) else idle() }
            Thread.sleep(2)
        }
        // One last check once the turns run out, so a result that lands on the final turn still
        // counts.
        return done()
    }

    /**
     * Settles until the reply is done; settle's result is not checked here, so a reply that never
     * comes shows up as a failed kind check in value.
     */
    private fun call(method: String, args: Map<String, Any?>? = null): DartExecutor.Reply =
        dart.callFromDart("bravitor/console3d", method, args).also { reply -> settle { reply.done } }

    /**
     * Fails the test unless the reply kind is success; the message carries the method and the
     * whole reply.
     */
    private fun value(method: String, args: Map<String, Any?>? = null): Any? =
        call(method, args).also { assertEquals("$method: $it", "success", it.kind) }.value

    /**
     * Turns a test resource under /console3d into a plain file path for the file argument.
     */
    private fun model(name: String) = File(javaClass.getResource("/console3d/$name")!!.toURI()).path
    // The placeholder model the app ships as a Flutter asset.
    private val glb = "src/main/assets/flutter_assets/assets/models/console.glb"

    /**
     * Creates a 160×120 stage and returns its id; appear and mirror are passed on as they are.
     */
    private fun stage(appear: Boolean = false, mirror: Boolean = false) =
        (value("create", mapOf("width" to 160, "height" to 120, "appear" to appear, "mirror" to mirror)) as Map<*, *>)["id"] as Long

    /** A stage showing the test console (1 wide, 0.8 tall, screen and label on its front) at [width]. */
    private fun shown(width: Double = 2.0, appear: Boolean = false): Long {
        // Loads into the default slot, then sends place with no other arguments.
        val id = stage(appear)
        assertEquals(true, value("load", mapOf("id" to id, "file" to model("console.gltf"), "width" to width)))
        value("place", mapOf("id" to id))
        return id
    }

    /**
     * With atRest this gives model bounds at rest; otherwise it gives the current bounds, which
     * also carry left, top, right and bottom as fractions of the frame. It gives null when the
     * stage, slot or node is missing.
     */
    @Suppress("UNCHECKED_CAST")
    private fun box(id: Long, node: String = "screen", atRest: Boolean = false, slot: Int = 0) =
        value("box", mapOf("id" to id, "node" to node, "atRest" to atRest, "slot" to slot)) as Map<String, Double>?

    private fun assertBounds(box: Map<String, Double>?, vararg expected: Pair<String, Double>) =
        expected.forEach { (key, v) -> assertEquals(key, v, box!![key]!!, 1e-4) }

    /**
     * Gives back the file only when capture answered true; whole chooses the full frame over the
     * crop around the model.
     */
    private fun png(id: Long, whole: Boolean): File? {
        val file = File(rig.activity.cacheDir, "capture-$id-$whole.png")
        return file.takeIf { value("capture", mapOf("id" to id, "path" to file.path, "whole" to whole)) == true }
    }

    @Test fun modelKeyDecryptsYdm1Models() {
        val key = ByteArray(32) { (it * 7).toByte() }
        val nonce = ByteArray(12) { (it + 1).toByte() }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        val sealed = File(rig.activity.cacheDir, "console.ydm").apply {
            // The sealed layout built here: the YDM1 magic, the 12-byte nonce, then the GCM
            // ciphertext with its 128-bit tag appended by doFinal.
            writeBytes("YDM1".toByteArray() + nonce + cipher.doFinal(File(glb).readBytes()))
        }
        val id = stage()
        val load = mapOf("id" to id, "file" to sealed.path)
        // Without a key the load fails. A 16-byte key is refused outright. A wrong 32-byte key is
        // taken but cannot open the file, and only the real key loads it.
        assertEquals(false, value("load", load))
        assertEquals(false, value("modelKey", mapOf("key" to Base64.getEncoder().encodeToString(ByteArray(16)))))
        assertEquals(false, value("load", load))
        assertEquals(true, value("modelKey", mapOf("key" to Base64.getEncoder().encodeToString(ByteArray(32)))))
        assertEquals(false, value("load", load))
        assertEquals(true, value("modelKey", mapOf("key" to Base64.getEncoder().encodeToString(key))))
        assertEquals(true, value("load", load))
        assertNotNull(box(id, "label", atRest = true))
    }

    @Test fun createGivesStageAndTextureIdsAndDrawsIntoTheTexture() {
        val created = value("create", mapOf("width" to 160, "height" to 120, "mirror" to true)) as Map<*, *>
        val plain = value("create", mapOf("width" to 64, "height" to 64)) as Map<*, *>
        val textures = rig.activity.flutterEngine!!.renderer.textures
        // Only the stage created with mirror has a mirror entry. All three texture ids differ, and
        // each is registered with the engine renderer.
        assertEquals(setOf("id", "texture", "mirror"), created.keys)
        assertEquals(setOf("id", "texture"), plain.keys)
        assertEquals(3, setOf(created["texture"], created["mirror"], plain["texture"]).size)
        assertTrue(textures.keys.containsAll(listOf(created["texture"], created["mirror"], plain["texture"])))
        val id = created["id"] as Long
        assertEquals(true, value("load", mapOf("id" to id, "file" to model("console.gltf"))))
        value("place", mapOf("id" to id))
        // Waits until frames have been pushed to both the main texture and the mirror texture.
        assertTrue(settle { textures[created["texture"]]!!.pushed > 0 && textures[created["mirror"]]!!.pushed > 0 })
    }

    @Test fun loadReadsGltfAndGlbFilesAndFailsOnWhatItCannotRead() {
        val id = stage()
        assertEquals(true, value("load", mapOf("id" to id, "file" to model("console.gltf"))))
        // Slots hold separate models: a glb by path goes into slot 1 and the bundled asset into
        // slot 3.
        assertEquals(true, value("load", mapOf("id" to id, "slot" to 1, "file" to glb)))
        assertNotNull(box(id, slot = 1))
        assertEquals(true, value("load", mapOf("id" to id, "slot" to 3, "asset" to "assets/models/console.glb")))
        assertNotNull(box(id, slot = 3))
        val junk = File(rig.activity.cacheDir, "junk.glb").apply { writeText("not a model") }
        // Unreadable bytes, a missing path and a missing asset all answer false and leave slot 2
        // empty; an unknown stage id answers false too.
        assertEquals(false, value("load", mapOf("id" to id, "slot" to 2, "file" to junk.path)))
        assertEquals(false, value("load", mapOf("id" to id, "slot" to 2, "file" to "/nowhere/console.glb")))
        assertEquals(false, value("load", mapOf("id" to id, "slot" to 2, "asset" to "assets/models/none.glb")))
        assertNull(box(id, slot = 2))
        assertEquals(false, value("load", mapOf("id" to 99L, "file" to model("console.gltf"))))
    }

    @Test fun cameraAnswersWhereTheOriginLiesDownTheFrame() {
        // The label's centre is moved onto the origin: (0, 0.1, 0.305) × 2 less the 0.01 × 2 fit offset.
        val id = shown()
        // Brings the label centre onto the origin. camera then answers where the origin falls down
        // the frame, which must match the label's centre on screen for both values of above.
        value("place", mapOf("id" to id, "z" to -0.59, "lift" to -0.2))
        for (above in listOf(0.0, 0.25)) {
            val answer = value("camera", mapOf("id" to id, "above" to above)) as Double
            val label = box(id, "label")!!
            assertEquals(answer, (label["top"]!! + label["bottom"]!!) / 2, 0.005)
        }
        // An unknown stage answers null rather than false.
        assertNull(value("camera", mapOf("id" to 99L)))
    }

    @Test fun boxMeasuresNodesFromTheModelAtRest() {
        val id = shown()
        // At width 2 the console is scaled by 2: the screen spans x ±0.6, y 0.5..1.3 and z
        // 0.58..0.62, and the whole model spans x ±1 and y 0..1.6.
        assertBounds(box(id, atRest = true), "minX" to -0.6, "maxX" to 0.6, "minY" to 0.5, "maxY" to 1.3, "minZ" to 0.58, "maxZ" to 0.62)
        assertBounds(box(id, "*", atRest = true), "minX" to -1.0, "maxX" to 1.0, "minY" to 0.0, "maxY" to 1.6, "minZ" to -0.62, "maxZ" to 0.62)
        val screen = box(id)!!
        assertTrue(screen["left"]!! < screen["right"]!! && screen["top"]!! < screen["bottom"]!!)
        // An unknown node and an empty slot both answer null.
        assertNull(box(id, "keyboard"))
        assertNull(box(id, slot = 3))
    }

    @Test fun placeMovesTurnsAndScalesTheModel() {
        val id = shown()
        // scale 0.5 halves the screen about the model origin, then the place moves it. So x ±0.3
        // becomes 0.7..1.3, y 0.25..0.65 plus lift becomes 0.55..0.95, and z 0.29..0.31 less 0.5
        // becomes -0.21..-0.19.
        value("place", mapOf("id" to id, "x" to 1.0, "z" to -0.5, "lift" to 0.3, "scale" to 0.5))
        val placed = arrayOf("minX" to 0.7, "maxX" to 1.3, "minY" to 0.55, "maxY" to 0.95, "minZ" to -0.21, "maxZ" to -0.19)
        assertBounds(box(id), *placed)
        // Reading the bounds at rest leaves the placed pose alone, which the second read of the
        // placed box confirms.
        assertBounds(box(id, atRest = true), "minX" to -0.6, "maxX" to 0.6)
        assertBounds(box(id), *placed)
        // Arguments that are left out fall back to their defaults rather than keeping the last
        // place. A quarter turn of the unscaled model at the origin swaps the screen's x and z
        // spans.
        value("place", mapOf("id" to id, "yaw" to Math.PI / 2))
        assertBounds(box(id), "minX" to 0.58, "maxX" to 0.62, "minZ" to -0.6, "maxZ" to 0.6)
    }

    @Test fun shiftOffsetsNodesFromWhereTheModelPutThem() {
        val id = shown()
        val shift = { dx: Double -> value("shift", mapOf("id" to id, "nodes" to listOf("screen", "none"), "dx" to dx)) }
        // dx is in model units scaled with the model, and it sets the offset rather than adding to
        // it. Two shifts of 0.1 leave the screen 0.2 to the right, and 0 puts it back. The label
        // is not moved, and the unknown node none is ignored.
        shift(0.1)
        shift(0.1)
        assertBounds(box(id), "minX" to -0.4, "maxX" to 0.8)
        assertBounds(box(id, "label"), "minX" to -0.4, "maxX" to 0.4)
        shift(0.0)
        assertBounds(box(id), "minX" to -0.6, "maxX" to 0.6)
    }

    @Test fun batchAppliesPlaceShiftTurnAndOnlyOps() {
        val id = shown()
        value("batch", mapOf("id" to id, "ops" to listOf(
            mapOf("op" to "place", "x" to 1.0),
            mapOf("op" to "shift", "nodes" to listOf("label"), "dy" to 0.1),
            mapOf("op" to "turn", "nodes" to listOf("screen"), "about" to listOf(0.0, 0.45, 0.3), "angle" to Math.PI),
            mapOf("op" to "only", "nodes" to listOf("screen")),
        )))
        // The label shift of dy 0.1, doubled by the scale, raises it by 0.2, and place x 1 moves
        // every node.
        assertBounds(box(id, "label"), "minY" to 0.3, "maxY" to 0.5, "minX" to 0.6)
        // The half turn about a point near the screen flips it in x, so x stays 0.4..1.6, while
        // its depth moves from 0.58..0.62 to 0.54..0.58.
        assertBounds(box(id), "minX" to 0.4, "maxX" to 1.6, "minZ" to 0.54, "maxZ" to 0.58)
        // only leaves the screen as the sole node, so the whole-model box is the screen's box.
        assertBounds(box(id, "*"), "minX" to 0.4, "maxX" to 1.6, "minY" to 0.5, "maxY" to 1.3)
    }

    @Test fun trackPlaysItsFramesAndHoldsBatchesUntilItEnds() {
        val id = shown()
        // Sixty frames, each a batch placing x one sixtieth further along. The screen's minX
        // starts near -0.6 and ends at 0.4 once x reaches 1.
        val track = { from: Double -> (1..60).map { listOf(mapOf("op" to "place", "x" to from + it / 60.0)) } }
        value("track", mapOf("id" to id, "frames" to track(0.0)))
        assertTrue(box(id)!!["minX"]!! < 0.3)
        assertTrue(settle { box(id)!!["minX"]!! > 0.4 - 1e-4 })
        value("track", mapOf("id" to id, "frames" to track(1.0)))
        // A batch sent during a track waits for it. While the track runs, minX stays within its
        // reach (x at most 2, so minX at most 1.4). After the last frame it reaches 4.4, which is
        // x 5 less 0.6.
        value("batch", mapOf("id" to id, "ops" to listOf(mapOf("op" to "place", "x" to 5.0))))
        assertTrue(box(id)!!["minX"]!! < 1.4)
        assertTrue(settle { box(id)!!["minX"]!! > 4.0 })
        assertBounds(box(id), "minX" to 4.4)
    }

    @Test fun labelPutsAnImageOnTheLabelNode() {
        val id = shown(width = 0.5)
        // The label node is drawn white until the (red) image colours it.
        val pixels = { ImageIO.read(png(id, true)!!).let { it.getRGB(0, 0, 160, 120, null, 0, 160) } }
        val before = pixels()
        val image = model("label.png")
        assertEquals(true, value("label", mapOf("id" to id, "file" to image)))
        assertFalse(before.contentEquals(pixels()))
        // An unknown node, a missing file and an empty slot each answer false.
        assertEquals(false, value("label", mapOf("id" to id, "node" to "keyboard", "file" to image)))
        assertEquals(false, value("label", mapOf("id" to id)))
        assertEquals(false, value("label", mapOf("id" to id, "slot" to 1, "file" to image)))
    }

    @Test fun growScalesModelsInOnStagesThatAppear() {
        val width = { id: Long -> box(id)!!.let { it["maxX"]!! - it["minX"]!! } }
        val still = shown()
        // grow on a stage made without appear leaves the model at full size. On an appearing stage
        // the screen starts narrower and grows to 1.2, and grow starts that again.
        value("grow", mapOf("id" to still))
        assertEquals(1.2, width(still), 1e-4)
        val id = shown(appear = true)
        assertTrue(width(id) < 1.15)
        assertTrue(settle { width(id) > 1.2 - 1e-4 })
        value("grow", mapOf("id" to id))
        assertTrue(width(id) < 1.15)
    }

    @Test fun holdKeepsFramesBackUntilReleased() {
        val id = shown()
        value("hold", mapOf("id" to id, "held" to true))
        val file = File(rig.activity.cacheDir, "held.png")
        val capture = dart.callFromDart("bravitor/console3d", "capture", mapOf("id" to id, "path" to file.path))
        assertFalse(settle(50) { capture.done })
        value("hold", mapOf("id" to id, "held" to false))
        assertTrue(settle { capture.done })
        assertEquals(true, capture.value)
        assertTrue(file.length() > 0)
    }

    @Test fun statsReportTheFramesSinceTheLastReport() {
        val id = shown()
        value("batch", mapOf("id" to id, "ops" to emptyList<Any>()))
        settle(100)
        // With min 100000 the answer holds only frames and skipped. The full answer adds GPU
        // percentiles and the render scale, and a full read right after another one finds 0
        // frames.
        val counts = value("stats", mapOf("min" to 100_000)) as Map<*, *>
        assertEquals(setOf("frames", "skipped"), counts.keys)
        val stats = value("stats") as Map<*, *>
        assertTrue((stats["frames"] as Int) >= (counts["frames"] as Int) && (counts["frames"] as Int) > 0)
        assertTrue((stats["gpuP90"] as Double) >= (stats["gpuP50"] as Double))
        assertEquals(1.0, stats["scale"])
        assertEquals(0, (value("stats") as Map<*, *>)["frames"])
    }

    @Test @Config(qualifiers = "w1280dp-h720dp")
    fun qualityTurnsDynamicResolutionOnBelowTheTopLevel() {
        val id = shown()
        // Sets the level, clears the counts with a stats read, draws frames, then reads the render
        // scale.
        val scale = { level: Int ->
            value("quality", mapOf("level" to level))
            value("stats")
            value("batch", mapOf("id" to id, "ops" to emptyList<Any>()))
            settle(100)
            (value("stats") as Map<*, *>)["scale"] as Double
        }
        // On a 1280×720 dp screen the lowest level renders at scale 0.8, and level 9 at full
        // scale.
        assertEquals(0.8, scale(0), 1e-6)
        assertEquals(1.0, scale(9), 1e-6)
    }

    @Test fun captureWritesThePngOfTheModelCroppedOrWhole() {
        val id = shown(width = 0.5)
        val crop = ImageIO.read(png(id, false)!!)
        val all = box(id, "*")!!
        // The crop is the whole model's screen box in frame fractions times the 160×120 stage,
        // within 2 px.
        assertEquals((all["right"]!! - all["left"]!!) * 160, crop.width.toDouble(), 2.0)
        assertEquals((all["bottom"]!! - all["top"]!!) * 120, crop.height.toDouble(), 2.0)
        val whole = ImageIO.read(png(id, true)!!)
        assertEquals(160 to 120, whole.width to whole.height)
        // A hidden model cannot be captured: the answer is false and no file is written. An
        // unknown stage also answers false.
        value("place", mapOf("id" to id, "visible" to false))
        val hidden = File(rig.activity.cacheDir, "hidden.png")
        assertEquals(false, value("capture", mapOf("id" to id, "path" to hidden.path)))
        assertFalse(hidden.exists())
        assertEquals(false, value("capture", mapOf("id" to 99L, "path" to "x.png")))
    }

    @Test fun aFrameTheBusyGpuSkipsIsDrawnAtTheNextVsync() {
        val id = shown()
        settle(50)
        // The next frame is reported as busy on the GPU, and the capture still gets its file from
        // a later vsync.
        Renderer.busyFrames = 1
        assertNotNull(png(id, true))
    }

    @Test fun aStageWhosePushTheDetachedEngineRefusesIsDisposed() {
        val id = shown()
        settle(50)
        // Once the engine is destroyed, the next texture push is refused and the stage is
        // disposed, so the later load answers false.
        rig.activity.flutterEngine!!.destroy()
        value("place", mapOf("id" to id, "x" to 0.2))
        settle(50)
        assertEquals(false, value("load", mapOf("id" to id, "file" to model("console.gltf"))))
    }

    @Test fun memoryAnswersTheDeviceMemory() {
        val am = rig.activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // totalMem of 3 shl 30 bytes is answered as it is.
        shadowOf(am).setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 3L shl 30 })
        assertEquals(3L shl 30, value("memory"))
    }

    @Test fun unloadRemovesTheModelFromItsSlot() {
        val id = shown()
        value("unload", mapOf("id" to id))
        // After unload, box on the emptied slot answers null and label answers false.
        assertNull(box(id))
        assertEquals(false, value("label", mapOf("id" to id, "file" to model("label.png"))))
    }

    @Test fun disposeReleasesTheStageAndItsTextures() {
        val created = value("create", mapOf("width" to 64, "height" to 64, "mirror" to true)) as Map<*, *>
        val id = created["id"] as Long
        // A capture waiting on the empty stage is answered when the stage goes.
        val capture = dart.callFromDart("bravitor/console3d", "capture", mapOf("id" to id, "path" to File(rig.activity.cacheDir, "none.png").path))
        value("dispose", mapOf("id" to id))
        settle(10)
        // The waiting capture answers false, both textures leave the renderer, and the id no
        // longer loads.
        assertEquals(false, capture.value)
        val textures = rig.activity.flutterEngine!!.renderer.textures
        assertFalse(textures.containsKey(created["texture"]) || textures.containsKey(created["mirror"]))
        assertEquals(false, value("load", mapOf("id" to id, "file" to model("console.gltf"))))
    }

    @Test fun unknownMethodsAreNotImplemented() {
        // spin is not a method of the channel.
        assertEquals("notImplemented", call("spin").kind)
    }

    @Test fun destroyingTheActivityDisposesEveryStage() {
        val id = shown()
        closed = true
        rig.close()
        // After the activity is destroyed, box on the old stage id answers null.
        assertNull(value("box", mapOf("id" to id, "node" to "screen")))
    }
}
