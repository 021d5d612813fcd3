/*
 * Robolectric tests that drive PlayerActivity's menu pages through a PlayerFixture. Each test
 * opens a page, steps or clicks rows, and checks the effect on the NativeCore test double, on the
 * views or on the broadcasts sent. It then starts a second activity from the same intent and
 * checks that the values came back. Rows are found by their Chinese labels, so setUp calls
 * PlayerFixture.chinese() before the fixture is built.
 */
package com.bravitor.bravitor_app

import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import com.bravitor.bravitor_app.PlayerFixture.Companion.key
import com.bravitor.bravitor_app.PlayerFixture.Companion.waitFor
import core.NativeCore
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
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

/** The video, controls, turbo and more pages: each row changes the game, the picture or the prefs, and a restart keeps it. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class PlayerPagesTest {
    /**
     * JUnit gives each test a new temporary folder and deletes it afterwards, so files written by
     * one test never reach the next one.
     */
    @get:Rule
    val tmp = TemporaryFolder()
    /**
     * This is set in setUp before every test, so each test starts from a fresh fixture.
     */
    private lateinit var f: PlayerFixture

    @Before
    fun setUp() {
        PlayerFixture.chinese()
        f = PlayerFixture(tmp.root)
    }

    /** A dual-screen core with threaded video ([flags] 64) and a screen layout option. */
    private fun dsCore(flags: Int) = f.core(name = "ds").apply {
        // The order of these values sets what stepping does. From the default "top/bottom" (index
        // 0), one step of -1 wraps to "top only" (index 3), and a second step of -1 gives "hybrid"
        // (index 2).
        val layouts = JSONArray(listOf("top/bottom", "left/right", "hybrid", "top only"))
        // The core's JSON description is rewritten in place: its other fields are kept, [flags] is
        // replaced and a single "layout" option is added.
        writeText(JSONObject(readText()).put("flags", flags)
            .put("options", JSONArray().put(JSONObject().put("key", "layout").put("values", layouts))).toString())
    }

    /**
     * Clicks the page row and waits until the title matches, because the page may not appear at
     * once; it returns the activity so calls can be chained.
     */
    private fun PlayerActivity.open(page: String): PlayerActivity {
        showMenu()
        row(page).performClick()
        waitFor { pageTitle == page }
        return this
    }

    /**
     * The picture is taken as the root's second child, so these tests depend on that view order.
     */
    private val PlayerActivity.picture: View get() = root.getChildAt(1)

    @Test
    fun videoPageRowsReachThePictureAndTheCoreAndStayAfterARestart() {
        val core = dsCore(64)
        // The flags value 64 gives a core with threaded video, so the threaded-video row can turn
        // on later in this test.
        val p = f.start(f.intent(core = core)).get().open("画面")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR, p.requestedOrientation)
        // The row label ends with the core's aspect after a space; this core reports 3:2.
        assertEquals("3:2", p.menuTexts().first { it.startsWith("原始比例") }.substringAfter(' '))
        p.row("画面比例").step(1)
        assertEquals("拉伸全屏", p.row("画面比例").value)
        // Stretching to fill makes the picture exactly as wide as the screen.
        assertEquals(p.resources.displayMetrics.widthPixels, p.picture.layoutParams.width)
        p.row("双屏布局").step(-1)
        assertEquals("只显示上屏", p.row("双屏布局").value)
        assertEquals("top only", NativeCore.values["layout"])
        p.row("双屏布局").step(-1)
        assertEquals("hybrid", NativeCore.values["layout"])

        p.row("滤镜").step(1)
        assertEquals("lcd-grid", p.row("滤镜").value)
        // Choosing a filter writes a preset file, and its path goes to the core; the test reads
        // that file to check the chosen shader pass.
        assertTrue(java.io.File(NativeCore.shaderPreset).readText().contains("shader0 = \"shaders/lcd-grid/pass0.glsl\""))
        p.row("滤镜参数").performClick()
        p.row("滤镜强度").step(1)
        p.row("滤镜强度").step(1)
        p.row("帧混合").step(1)
        assertEquals("2", p.row("滤镜强度").value)
        // Two steps of strength and one of frame blending should appear in the preset as these two
        // lines, in this order.
        assertTrue(java.io.File(NativeCore.shaderPreset).readText().contains("level = 2\nblend_frames = 1"))
        p.row("音画同步").performClick()
        assertFalse(NativeCore.audioSync)
        p.row("显示帧数").performClick()
        assertEquals(View.VISIBLE, p.getMessage().visibility)
        p.row("多线程画面").performClick()
        // The switch completes asynchronously, so the test waits for both the activity state and
        // the row text.
        waitFor { p.isThreadedVideo() && p.row("多线程画面").value == "开" }

        // Starting again with the same core stands for a restart; every value checked from here on
        // must come from what was saved before.
        val q = f.start(f.intent(core = core)).get()
        assertEquals(View.VISIBLE, q.getMessage().visibility)
        assertTrue(NativeCore.shaderPreset.isNotEmpty() && !NativeCore.audioSync)
        assertEquals("hybrid", NativeCore.values["layout"])
        q.open("画面")
        assertEquals(listOf("拉伸全屏", "大小屏", "2", "1", "关"),
            listOf("画面比例", "双屏布局", "滤镜强度", "帧混合", "音画同步").map { q.row(it).value })
        // A click on the filter row, unlike a step, leaves the core with an empty preset path.
        q.row("滤镜").performClick()
        assertEquals("", NativeCore.shaderPreset)
        q.row("画面恢复默认").performClick()
        assertEquals("保持比例", q.row("画面比例").value)
        assertEquals("top/bottom", NativeCore.values["layout"])
    }

    @Test
    fun threadedVideoTurnsBackOffOnACoreWithoutIt() {
        // With flags 0 the core has no threaded video, so turning the row on must be reverted and
        // a notice shown.
        val p = f.start(f.intent(core = dsCore(0))).get().open("画面")
        p.row("多线程画面").performClick()
        waitFor { p.root.hasText("这个内核不支持多线程画面") }
        assertFalse(p.isThreadedVideo())
        assertEquals("关", p.row("多线程画面").value)
    }

    @Test
    fun controlsPageBindsHotkeysAndMapsTheDpad() {
        val p = f.start().get()
        p.open("按键").row("快速存档").performClick()
        // A click puts the row into a waiting state, and the next key pressed becomes the binding.
        assertEquals("按下要用的键", p.row("快速存档").value)
        p.dispatchKeyEvent(key(KeyEvent.KEYCODE_BUTTON_Y))
        assertEquals("Y 键", p.row("快速存档").value)
        // Resetting the hotkeys takes two presses.
        p.row("快捷键恢复默认").performClick()
        // The first press only arms the reset, so the Y binding is still there.
        assertEquals("再按一次恢复默认", p.row("快捷键恢复默认").value)
        assertEquals("Y 键", p.row("快速存档").value)
        p.row("方向键上").step(1)
        assertEquals("下", p.row("方向键上").value)
        p.row("触屏菜单键").performClick()
        p.row("菜单按键音").performClick()
        assertEquals(View.GONE, p.root.textView("☰").visibility)

        // After a restart: a hotkey needs Select held; up reaches the game as down.
        val q = f.start().get()
        // In this mode Y on its own does nothing; it saves only while Select is held.
        q.dispatchKeyEvent(key(KeyEvent.KEYCODE_BUTTON_Y))
        assertFalse(q.getSlotFile(0).isFile)
        q.dispatchKeyEvent(key(KeyEvent.KEYCODE_BUTTON_SELECT))
        q.dispatchKeyEvent(key(KeyEvent.KEYCODE_BUTTON_Y))
        assertTrue(q.getSlotFile(0).isFile)
        q.dispatchKeyEvent(key(KeyEvent.KEYCODE_DPAD_UP))
        val frame = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).also { NativeCore.render(it) }
        // The test double's rendered pixel and memory[0] combine into the pressed bits. The check
        // expects bit 5 set and bit 4 clear, which is the mapped direction, not the pressed one.
        val pressed = (NativeCore.memory[0].toInt() and 0xFF) xor Color.blue(frame.getPixel(0, 0))
        assertEquals(1 shl 5, pressed and 0x30)
        q.open("按键")
        assertEquals(listOf("Select + 键", "关", "关", "下", "Y 键"),
            listOf("快捷键", "触屏菜单键", "菜单按键音", "方向键上", "快速存档").map { q.row(it).value })
        q.row("方向键恢复默认").performClick()
        assertEquals("上", q.row("方向键上").value)
        assertEquals(4, NativeCore.inputGroups[0])

        // Solo mode keeps its own keys and needs no Select.
        q.row("快捷键").performClick()
        // Solo mode keeps its own bindings, so quick save there shows R1 rather than the Y bound
        // in Select mode.
        assertEquals("R1 键", q.row("快速存档").value)
        q.row("快速存档").performClick()
        q.dispatchKeyEvent(key(KeyEvent.KEYCODE_BUTTON_L2))
        q.hideMenu()
        // The slot file is deleted and Select is released first, so the save that follows can only
        // come from L2 pressed alone.
        q.getSlotFile(0).delete()
        q.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_SELECT))
        q.dispatchKeyEvent(key(KeyEvent.KEYCODE_BUTTON_L2))
        assertTrue(q.getSlotFile(0).isFile)
        q.open("按键").row("快捷键恢复默认").performClick()
        q.row("快捷键恢复默认").performClick()
        assertTrue(q.root.hasText("快捷键已恢复默认"))
        // Both modes show R1 after the two-press reset, so it also reset the Y bound earlier in
        // Select mode.
        assertEquals("R1 键", q.row("快速存档").value)
        q.row("快捷键").performClick()
        assertEquals("R1 键", q.row("快速存档").value)
    }

    @Test
    fun turboPageFastForwardsAndFiresButtons() {
        val p = f.start().get().open("连发与快进")
        p.row("快进").step(-1)
        assertFalse(NativeCore.fastForward)
        p.row("快进").step(1)
        assertTrue(NativeCore.fastForward)
        // A further step up stays on rather than wrapping around, while a click toggles the value.
        p.row("快进").step(1)
        assertEquals("开", p.row("快进").value)
        p.row("快进").performClick()
        assertFalse(NativeCore.fastForward)
        p.row("快进").performClick()
        p.row("A 连发").performClick()
        p.row("Y 连发").performClick()
        // Together the two clicks give 258. Once Y is cleared the value is 256, so Y holds bit 1
        // and A holds bit 8.
        assertEquals(1 shl 8 or 2, NativeCore.turbo)
        p.row("Y 连发").performClick()

        val q = f.start().get()
        assertFalse(NativeCore.fastForward)
        // After the restart fast forward is off again, but the A turbo bit is still set, so only
        // turbo is saved.
        assertEquals(1 shl 8, NativeCore.turbo)
        q.open("连发与快进")
        assertEquals(listOf("关", "开", "关"), listOf("快进", "A 连发", "Y 连发").map { q.row(it).value })
    }

    @Test
    fun morePageRowsChangeTheScreenAndStayAfterARestart() {
        // Starting with swap false means the first click turns swapping on.
        val p = f.start(f.intent().putExtra("swap", false)).get().open("更多")
        // The screens are copied before the click; afterwards the first four values and the last
        // four should have traded places.
        val screens = NativeCore.screens.copyOf()
        p.row("上下屏互换").performClick()
        assertEquals((screens.copyOfRange(4, 8) + screens.copyOfRange(0, 4)).toList(), NativeCore.screens.toList())
        // Exactly one swap broadcast may exist; it carries the new state and the platform code.
        val swap = shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.single { it.action == "com.bravitor.bravitor_app.PLAYER_SWAP" }
        assertTrue(swap.getBooleanExtra("swap", false))
        assertEquals("GBA", swap.getStringExtra("platformCode"))

        p.row("菜单在左边").performClick()
        assertEquals(Gravity.START, (p.menuPanel.layoutParams as FrameLayout.LayoutParams).gravity)
        p.row("夜间模式").performClick()
        assertNotNull((p.picture as android.widget.ImageView).colorFilter)
        p.row("画面高度").step(1)
        assertEquals("50%", p.row("画面高度").value)
        p.row("菜单不透明度").step(1)
        p.row("菜单不透明度").step(1)
        assertEquals("25%", p.row("菜单不透明度").value)
        p.row("背景").step(-1)
        p.row("整数倍数").step(1)
        p.row("屏幕方向").step(1)
        p.row("音量").step(-1)
        assertEquals(0.75f, NativeCore.volume)
        p.row("这块屏显示画面").performClick()
        // Giving this screen over to the menu only hides the picture (INVISIBLE), so its layout is
        // kept, and the menu is shown.
        assertEquals(View.INVISIBLE, p.picture.visibility)
        assertTrue(p.isMenuShown())
        p.row("这块屏显示画面").performClick()
        assertEquals(View.VISIBLE, p.picture.visibility)
        assertFalse(p.isMenuShown())
        // The single step of the orientation row above asks for sensor landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, p.requestedOrientation)

        // The controller is kept so that a configuration change can be applied later.
        val c = f.start()
        val q = c.get()
        assertEquals(0.75f, NativeCore.volume)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, q.requestedOrientation)
        val rows = listOf("画面高度", "菜单不透明度", "背景", "整数倍数", "屏幕方向", "音量", "夜间模式", "菜单在左边")
        q.open("更多")
        assertEquals(listOf("50%", "25%", "纯黑", "1x", "横屏", "75%", "开", "开"), rows.map { q.row(it).value })
        q.row("恢复默认").performClick()
        // Reset brings every row of this page back to its default, and it also clears the night
        // filter and the volume.
        assertEquals(listOf("100%", "75%", "渐变边框", "最大", "跟随重力", "100%", "关", "关"), rows.map { q.row(it).value })
        assertNull((q.picture as android.widget.ImageView).colorFilter)
        assertEquals(1f, NativeCore.volume)
        // The player turns with the screen itself: the picture is laid out again at the new size.
        RuntimeEnvironment.setQualifiers("+land")
        c.configurationChange()
        PlayerFixture.idle()
        // After the rotation the picture height is recomputed as two thirds of the root's new
        // width.
        assertEquals(q.root.width * 2 / 3, q.picture.layoutParams.height)
    }
}
