/*
 * Tests the player's mask page, which frames the game picture with packs stored as folders under
 * filesDir/masks. setUp writes three packs as mask.json plus PNGs made here: an image with a
 * transparent window, a panel and a shell preset. Tests pick packs from the menu, then check the
 * backdrop bitmap, the overlay image and the game view's margins in the activity root, read as its
 * first three children. Native graphics mode gives real pixel values, and the 720x1280 qualifier
 * fixes the sizes the window arithmetic produces. Further tests cover per-platform and per-pack
 * params, two-step delete, imports, saved presets and the screen box editor.
 */
package com.bravitor.bravitor_app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import app.bios.BoxEditorView
import app.bios.MaskPackManager
import com.bravitor.bravitor_app.PlayerFixture.Companion.key
import com.bravitor.bravitor_app.PlayerFixture.Companion.waitFor
import core.NativeCore
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream
import java.io.File

/** The mask page: packs that frame the picture, their params, deleting and adding packs. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w720dp-h1280dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PlayerMaskTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private lateinit var f: PlayerFixture
    /**
     * Resolved on each use against the application's files folder.
     */
    private val masks get() = File(RuntimeEnvironment.getApplication().filesDir, "masks")

    /** An image with a transparent window in its middle half, a panel in green and blue, a shell preset. */
    @Before
    fun setUp() {
        PlayerFixture.chinese()
        f = PlayerFixture(tmp.root)
        // The screen array puts the window a quarter in from the left and top, at half the width
        // and height.
        pack("image", """{"kind":"image","layouts":{"9x16":{"base":"base.png","glass":"glass.png","screen":[0.25,0.25,0.5,0.5]}}}""",
            "base.png" to png(90, 160, window = true, color = Color.RED), "glass.png" to png(90, 160, color = 0x40FFFFFF))
        pack("panel", """{"kind":"panel","left":"left.png","fill":"#00FF00"}""", "left.png" to png(40, 160, color = Color.BLUE))
        pack("shell", """{"kind":"preset","draw":"shell","params":{"print":true}}""")
    }

    /**
     * With window set, the middle half in each direction is cleared to fully transparent; for
     * 90x160 that is x 22 to 66 and y 40 to 119.
     */
    private fun png(w: Int, h: Int, window: Boolean = false, color: Int): ByteArray {
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        if (window) for (x in w / 4 until w * 3 / 4) for (y in h / 4 until h * 3 / 4) bmp.setPixel(x, y, 0)
        return ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }

    /**
     * One folder per pack holding mask.json and its files; the folder name becomes the pack id
     * local.<name>.
     */
    private fun pack(name: String, json: String, vararg files: Pair<String, ByteArray>) = File(masks, name).apply {
        mkdirs()
        File(this, "mask.json").writeText(json)
        files.forEach { (n, b) -> File(this, n).writeBytes(b) }
    }

    private fun PlayerActivity.image(i: Int) = root.getChildAt(i) as ImageView
    private fun PlayerActivity.backdrop() = (image(0).drawable as BitmapDrawable).bitmap
    private val PlayerActivity.game get() = image(1).layoutParams as FrameLayout.LayoutParams

    private fun maskPage(): PlayerActivity = f.start().get().apply {
        showMenu()
        row("遮罩").performClick()
    }

    @Test
    fun pickAPackOnTheMaskPageFramesThePictureKeptPerPlatform() {
        val p = maskPage()
        p.row("panel").performClick()
        // The panel fills the backdrop with its #00FF00 fill.
        assertEquals(Color.GREEN, p.backdrop().getPixel(5, 5))
        assertEquals("panel", p.row("遮罩").value)
        assertTrue(p.root.hasText("已换成遮罩「panel」"))

        // Stepping left from panel lands on image.
        p.row("遮罩").step(-1)
        assertEquals("image", p.row("遮罩").value)
        assertNotEquals(Color.GREEN, p.backdrop().getPixel(5, 5))
        // The base over the picture, clear in its window but for the glass.
        val over = (p.image(2).drawable as BitmapDrawable).bitmap
        assertEquals(View.VISIBLE, p.image(2).visibility)
        // Outside the window the base stays opaque red.
        assertEquals(listOf(255, 255), over.getPixel(5, 5).let { listOf(Color.alpha(it), Color.red(it)) })
        // Inside the window only the glass, alpha 0x40, shows, so the alpha is above 0 and at most
        // 0x80.
        assertTrue(Color.alpha(over.getPixel(360, 640)) in 1..0x80)
        // Screen [0.25,0.25,0.5,0.5] on a 720x1280 root gives margins 180 and 320 and a size of
        // 360x640.
        assertEquals(listOf(180, 320, 360, 640), p.game.run { listOf(leftMargin, topMargin, width, height) })

        // The choice is kept per platform: GB has no pack chosen, and a new GBA start keeps image.
        val other = f.start(f.intent().putExtra("platform", "GB")).get()
        assertEquals("builtin.off", other.currentMask().pack.id)
        assertEquals(View.GONE, other.image(2).visibility)
        assertEquals("local.image", f.start().get().currentMask().pack.id)
    }

    @Test
    fun tuneTheShellsTintDimGlassPrintAndOpacity() {
        val p = maskPage()
        p.row("shell").performClick()
        val shell = p.backdrop()
        // One step right picks tintPresets[1].
        p.row("机身色").step(1)
        assertEquals(MaskPackManager.tintPresets[1].second, p.currentMask().params.tint)
        val navy = p.backdrop()
        assertFalse(navy.sameAs(shell))
        // Dim steps down to 1 and darkens the backdrop; the next step puts it back.
        p.row("暗度").step(-1)
        assertEquals("1", p.row("暗度").value)
        assertTrue(Color.red(p.backdrop().getPixel(5, 5)) < Color.red(navy.getPixel(5, 5)))
        p.row("暗度").step(1)

        assertEquals(View.VISIBLE, p.image(2).visibility)
        // Turning glass off hides the overlay.
        p.row("镜面").performClick()
        assertEquals(View.GONE, p.image(2).visibility)
        // Each of these rows flips one flag; print starts true from the shell's mask.json, so it
        // ends false.
        p.row("印花").performClick()
        assertFalse(p.backdrop().sameAs(navy))
        p.row("动态光").performClick()
        p.row("房间光").performClick()
        p.row("透明度").step(1)
        // One opacity step sets the backdrop's alpha to 0.7.
        assertEquals(0.7f, p.image(0).alpha)
        assertEquals(MaskPackManager.Params(tint = MaskPackManager.tintPresets[1].second, glass = false, print = false,
            room = true, motion = false), p.currentMask().params)

        // Each pack keeps its own params.
        p.row("panel").performClick()
        p.row("shell").performClick()
        assertEquals(MaskPackManager.tintPresets[1].second, p.currentMask().params.tint)
    }

    @Test
    fun deleteMarksFirstThenDeletesAndFallsBackToNoMask() {
        val p = maskPage()
        p.row("panel").performClick()
        // The first click only marks the row; the folder stays.
        p.row("删除「panel」").performClick()
        assertEquals("再按一次删除", p.row("删除「panel」").value)
        assertTrue(File(masks, "panel").isDirectory)
        p.row("删除「panel」").performClick()
        assertFalse(File(masks, "panel").exists())
        // Deleting the chosen pack falls back to builtin.off.
        assertEquals("builtin.off", p.currentMask().pack.id)
        assertFalse(p.menuTexts().contains("panel"))
        assertTrue(p.root.hasText("已删除遮罩「panel」"))
    }

    @Test
    fun addPacksFromTheFolderAnImageAPresetAndAWindow() {
        // A .ydmask zip with the pack inside a subfolder, placed straight into the masks folder.
        f.zip("zipped.ydmask", mapOf("zipped/mask.json" to """{"kind":"preset","draw":"minimal"}""".toByteArray()))
            .copyTo(File(masks, "zipped.ydmask"))
        File(masks, "broken.zip").writeText("no zip")
        val p = maskPage()
        assertTrue(p.menuTexts().contains("zipped"))
        // Opening the page unpacks the zip and removes it, while the file that is not a zip is
        // left in place.
        assertFalse(File(masks, "zipped.ydmask").exists())
        assertTrue(File(masks, "broken.zip").exists())

        val picked = File(tmp.root, "frame.png").apply { writeBytes(png(160, 90, window = true, color = Color.RED)) }
        p.row("导入图片或遮罩包").performClick()
        // Answers the picker with the PNG file.
        shadowOf(p).receiveResult(shadowOf(p).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        waitFor { p.currentMask().pack.id == "local.frame" }
        // The 160x90 image becomes local.frame, and its transparent middle half gives the game
        // 360, half of 720.
        assertEquals(360, p.game.width)

        // The stored 16x9 layout takes its top from pictureWindow, and the game then spans the
        // full 720.
        p.row("屏幕窗口改为画面默认位置").performClick()
        val screen = JSONObject(File(masks, "frame/mask.json").readText()).getJSONObject("layouts").getJSONObject("16x9").getJSONArray("screen")
        assertEquals(p.pictureWindow().top.toDouble(), screen.getDouble(1), 0.001)
        assertEquals(720, p.game.width)

        p.row("shell").performClick()
        p.row("机身色").step(1)
        p.row("存为新预设").performClick()
        // Saving the tuned shell makes a new folder, shell 2, that keeps the tint.
        assertEquals("local.shell 2", p.currentMask().pack.id)
        assertEquals(MaskPackManager.tintPresets[1].second, MaskPackManager.loadPack(File(masks, "shell 2"))!!.params.tint)
    }

    @Test
    fun builtInPackComesFromTheAssetsAndMasksOffShowThePlainBackdrop() {
        val p = maskPage()
        // builtin.plain is the last boot pack; five right steps from the current pack reach it,
        // shown as 素色.
        assertEquals("builtin.plain", MaskPackManager.bootPacks.last().id)
        repeat(5) { p.row("遮罩").step(1) }
        assertEquals("素色", p.row("遮罩").value)
        // Samples a pixel near the bottom left of the 1280-tall backdrop.
        assertEquals(0xFFF2A541.toInt(), p.backdrop().getPixel(5, 1270))

        // Turning masks off with this action shows a backdrop without that colour.
        ToggleOverlayAction(p).invoke(1)
        assertNotEquals(0xFFF2A541.toInt(), p.backdrop().getPixel(5, 1270))
    }

    @Test
    fun boxEditorMovesTheScreensKeepsThemPerRomAndResetPutsThemBack() {
        val p = f.start(f.intent().putExtra("swap", true)).get()
        val start = NativeCore.screens.copyOf()
        p.showMenu()
        p.row("更多").performClick()
        p.row("调整两块屏的位置").performClick()
        // Idles so the editor is laid out before keys move anything.
        PlayerFixture.idle()
        p.dispatchKeyEvent(key(KeyEvent.KEYCODE_DPAD_DOWN))
        // DPAD_DOWN moved a box, changing element 5 of the core's screen boxes.
        assertNotEquals(start[5], NativeCore.screens[5])
        // BACK closes the editor and keeps the moved boxes.
        p.dispatchKeyEvent(key(KeyEvent.KEYCODE_BACK))
        val moved = NativeCore.screens.copyOf()
        // Saved in the unswapped order, so the next start hands the core the same boxes.
        f.start(f.intent().putExtra("swap", true))
        assertEquals(moved.toList(), NativeCore.screens.toList())
        ResetPositionAction(p).invoke()
        // Reset removes the saved boxes from prefs.
        assertFalse(p.prefs.contains(p.screensKey))
        val home = BoxEditorView.defaultBoxes(p.root.width, p.root.height)
        // With swap, the core gets the default boxes with their four-number halves exchanged:
        // elements 4 to 7, then 0 to 3.
        assertEquals((home.copyOfRange(4, 8) + home.copyOfRange(0, 4)).toList(), NativeCore.screens.toList())
    }
}
