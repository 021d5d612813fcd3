/*
 * Runs each player job end to end from the intent PlayerFixture builds, the way MainActivity sends
 * it. Outcomes are read from NativeCore's static state, slot files, menu texts and the broadcasts
 * the player sends (PLAYER_ENDED, PLAYER_KEPT, PLAYER_MOVE). Tests drive the menu by clicks and
 * key events: saving, loading, restarting, exiting, swapping discs and answering launcher
 * commands. Memory byte 3 serves as the game state. The default ROM puts 40 there on a fresh
 * start, and tests write other numbers to see which save a start or load restored.
 */
package com.bravitor.bravitor_app

import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.view.KeyEvent
import android.widget.TextView
import com.bravitor.bravitor_app.PlayerFixture.Companion.idle
import com.bravitor.bravitor_app.PlayerFixture.Companion.key
import core.NativeCore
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
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowSensor
import java.io.File

/** The player's jobs, each run from the intent MainActivity sends. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class PlayerJobsTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private lateinit var f: PlayerFixture

    @Before
    fun setUp() {
        PlayerFixture.chinese()
        f = PlayerFixture(tmp.root)
    }

    /**
     * Every broadcast the application has sent so far in this test, filtered by action.
     */
    private fun broadcasts(action: String): List<Intent> =
        shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.filter { it.action == action }

    @Test
    fun startRunsTheRomInsideAZipWithTheNamedCore() {
        // The zip holds a larger non-ROM file too; memory[0] reading 7 shows the player ran
        // game.gba, whose extension the core lists.
        val rom = f.zip("game.zip", mapOf("readme.txt" to ByteArray(500), "game.gba" to byteArrayOf(7, 8, 9)))
        f.start(f.intent(rom = rom))
        assertTrue(NativeCore.running)
        assertEquals("testcore", NativeCore.name)
        assertEquals(7, NativeCore.memory[0].toInt())
        // Frames advanced, so the core is running, not only loaded.
        assertTrue(NativeCore.frame > 0)
    }

    @Test
    fun startExtrasShapeTheSession() {
        val first = f.start().get()
        NativeCore.memory[3] = 66
        // Slot 1 holds 66 and the auto slot (-1) holds 77, so each start below shows which save it
        // picked.
        first.saveSlot(1)
        NativeCore.memory[3] = 77
        NativeCore.saveState(first.getSlotFile(-1))
        // fresh skips the auto slot: the ROM's 40.
        f.start(f.intent().putExtra("fresh", true))
        assertEquals(40, NativeCore.memory[3].toInt())
        // fresh with load starts from slot 1: 66.
        f.start(f.intent().putExtra("fresh", true).putExtra("load", "1"))
        assertEquals(66, NativeCore.memory[3].toInt())

        // Without fresh the start resumes from the auto slot, 77, whatever other extras are set.
        val p = f.start(f.intent().putExtra("museum", true).putExtra("keyGlyph", true).putExtra("menuSwap", true)).get()
        assertEquals(77, NativeCore.memory[3].toInt())
        p.showMenu()
        // museum removes the save row from the menu.
        assertFalse(p.menuTexts().contains("存档"))
        // keyGlyph names the X button by its glyph.
        assertEquals("Ⓧ 键", p.keyName(KeyEvent.KEYCODE_BUTTON_X))
        // menuSwap: A goes back, B presses the focused row (the first, back to the game).
        p.row("更多").performClick()
        p.dispatchKeyEvent(key(KeyEvent.KEYCODE_BUTTON_A))
        assertEquals("Test Game", p.pageTitle)
        assertTrue(p.isMenuShown())
        p.dispatchKeyEvent(key(KeyEvent.KEYCODE_BUTTON_B))
        assertFalse(p.isMenuShown())
    }

    @Test
    fun menuOpensByKeyAndTouchStepsRowsAndGoesBackToTheGame() {
        val p = f.start().get()
        p.dispatchKeyEvent(key(KeyEvent.KEYCODE_BACK))
        assertTrue(p.isMenuShown())
        assertEquals("Test Game", p.pageTitle)
        val frame = NativeCore.frame
        // With the menu open, idling the looper runs no frames.
        idle()
        assertEquals(frame, NativeCore.frame)

        p.row("更多").performClick()
        assertEquals("更多", p.pageTitle)
        // The left key steps the focused row, here the volume.
        p.dispatchKeyEvent(key(KeyEvent.KEYCODE_DPAD_LEFT))
        assertEquals("75%", p.row("音量").value)
        assertEquals(0.75f, NativeCore.volume)
        p.row("画面高度").step(-1)
        assertEquals("95%", p.row("画面高度").value)

        // The first B goes back one page, the second closes the menu.
        p.dispatchKeyEvent(key(KeyEvent.KEYCODE_BUTTON_B))
        assertEquals("Test Game", p.pageTitle)
        p.dispatchKeyEvent(key(KeyEvent.KEYCODE_BUTTON_B))
        assertFalse(p.isMenuShown())
        idle()
        // Frames run again once the menu is closed.
        assertTrue(NativeCore.frame > frame)

        // The on-screen ☰ opens the menu by touch.
        p.root.textView("☰").performClick()
        assertTrue(p.isMenuShown())
    }

    @Test
    fun saveThenLoadASlotFromTheMenu() {
        val p = f.start().get()
        p.showMenu()
        p.row("存档").performClick()
        assertTrue(p.root.hasText("会覆盖已有存档。游戏中 Select + R1 快速存档。"))
        // The first cell has the focus: A saves into it.
        p.dispatchKeyEvent(key(KeyEvent.KEYCODE_BUTTON_A))
        assertTrue(p.getSlotFile(1).isFile)
        assertTrue(p.getThumbnailFile(1).isFile)
        assertTrue(p.root.hasText("已存到存档 1"))
        // Saving closes the menu and returns to the game.
        assertFalse(p.isMenuShown())

        NativeCore.memory[3] = 99
        p.showMenu()
        p.row("读档").performClick()
        // Slot 1 is marked newest; no quick save was made, so that cell is absent.
        assertTrue(p.cell("存档 1")!!.hasText("最新"))
        assertEquals(null, p.cell("快速存档"))
        p.cell("存档 1")!!.performClick()
        // Slot 1 was saved before 99 was written, so loading brings back 40.
        assertEquals(40, NativeCore.memory[3].toInt())
        assertTrue(p.root.hasText("已读取存档 1"))
    }

    @Test
    fun exitKeepsTheGameInTheAutoSlotAndTellsTheLauncher() {
        val c = f.start()
        val p = c.get()
        NativeCore.memory[3] = 77
        p.showMenu()
        p.row("存档并退出").performClick()
        assertTrue(p.isFinishing)
        // Save-and-exit writes the auto slot and its thumbnail and stops the core.
        assertTrue(p.getSlotFile(-1).isFile && p.getThumbnailFile(-1).isFile)
        assertFalse(NativeCore.running)
        val ended = broadcasts("com.bravitor.bravitor_app.PLAYER_ENDED").single()
        // The broadcast is limited to the app's own package.
        assertEquals(p.packageName, ended.`package`)

        // The next start goes on from the auto slot; leaving without saving keeps it as it was.
        val next = f.start().get()
        assertEquals(77, NativeCore.memory[3].toInt())
        assertTrue(next.root.hasText("已读取自动存档"))
        NativeCore.memory[3] = 1
        next.showMenu()
        next.row("不存档退出").performClick()
        assertTrue(next.isFinishing)
        assertEquals(2, broadcasts("com.bravitor.bravitor_app.PLAYER_ENDED").size)
        f.start()
        // The auto slot still holds 77 from the first exit, not the 1 written before leaving
        // unsaved.
        assertEquals(77, NativeCore.memory[3].toInt())
    }

    @Test
    fun restartStartsTheGameOverAndGoesBackToIt() {
        val p = f.start().get()
        NativeCore.memory[3] = 99
        p.showMenu()
        p.row("重新开始").performClick()
        // Restart reloads the ROM, so the 99 written above becomes 40.
        assertEquals(40, NativeCore.memory[3].toInt())
        assertTrue(p.root.hasText("已重新开始"))
        assertFalse(p.isMenuShown())
    }

    @Test
    fun launcherCommandsAndTheMoveToTheOtherScreen() {
        val c = f.start(f.intent().putExtra("load", "2"))
        val p = c.get()
        // Sends a launcher command to the player's own package, then idles so its receiver runs
        // before the next check.
        val command = { what: String, slot: Int ->
            p.sendBroadcast(Intent("com.bravitor.bravitor_app.PLAYER_COMMAND").setPackage(p.packageName)
                .putExtra("do", what).putExtra("slot", slot))
            idle()
        }
        command("save", 2)
        assertTrue(p.getSlotFile(2).isFile)
        NativeCore.memory[3] = 1
        // Loading slot 2 restores what the save command wrote: the ROM's 40.
        command("load", 2)
        assertEquals(40, NativeCore.memory[3].toInt())
        // away opens the menu over the game.
        command("away", 0)
        assertTrue(p.isMenuShown())

        // A second display gives the move row another screen to move to.
        ShadowDisplayManager.addDisplay("w400dp-h300dp")
        p.row("更多").performClick()
        p.row("换到另一块屏").performClick()
        val move = broadcasts("com.bravitor.bravitor_app.PLAYER_MOVE").single()
        assertTrue(move.getBooleanExtra("other", false))
        // The move asks for no fresh start and names no slot, but passes the same ROM.
        assertFalse(move.getBooleanExtra("restartFresh", true))
        assertNull(move.getStringExtra("load"))
        assertEquals(p.intent.getStringExtra("rom"), move.getStringExtra("rom"))
        assertTrue(p.getSlotFile(-1).isFile)
        assertTrue(p.isFinishing)
        // Moving saves the auto slot and finishes the activity, yet sends no PLAYER_ENDED.
        assertTrue(broadcasts("com.bravitor.bravitor_app.PLAYER_ENDED").isEmpty())
    }

    @Test
    fun leavingWithoutEndingTellsTheLauncherTheGameIsKept() {
        val c = f.start()
        // Pausing and stopping without finishing is leaving with the game still open.
        c.pause().stop()
        assertEquals(1, broadcasts("com.bravitor.bravitor_app.PLAYER_KEPT").size)
        assertTrue(broadcasts("com.bravitor.bravitor_app.PLAYER_ENDED").isEmpty())
    }

    @Test
    fun discsPageSwapsTheDisc() {
        // rom() writes two small files named as discs; their paths go in the discs extra.
        val discs = listOf(f.rom("disc1.cue"), f.rom("disc2.cue")).map { it.path }.toTypedArray()
        val p = f.start(f.intent(rom = File(discs[0])).putExtra("discs", discs)).get()
        p.showMenu()
        p.row("换盘").performClick()
        // The running disc is marked in use; clicking another only selects it.
        assertEquals("使用中", p.row("disc1.cue").value)
        p.row("disc2.cue").performClick()
        assertEquals("选中", p.row("disc2.cue").value)
        p.row("不换了").performClick()
        // Cancelling resets the pending choice to -1.
        assertEquals(-1, p.pendingDisc)
        p.row("disc2.cue").performClick()
        p.row("换上这张盘").performClick()
        // Only confirming hands the new disc to the core.
        assertEquals(discs[1], NativeCore.disc)
        assertFalse(p.isMenuShown())
    }

    @Test
    fun guideOpensAWebSearchForTheGame() {
        val p = f.start().get()
        p.showMenu()
        p.row("攻略").performClick()
        val view = shadowOf(p).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The keyword is the title, the platform name and 攻略.
        assertEquals("Test Game GBA 攻略", view.data!!.getQueryParameter("keyword"))
    }

    @Test
    fun motionTheCoreAsksForReachesIt() {
        val sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager::class.java)
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        // Added before the start so the player finds an accelerometer; the fixture's core
        // description sets sensors to 1.
        shadowOf(sensors).addSensor(accelerometer)
        f.start()
        idle()
        // The player registered a listener on that accelerometer.
        assertTrue(shadowOf(sensors).listeners.any { shadowOf(sensors).hasListener(it, accelerometer) })
        // Six values go through ApplyArrayAction; the first, 1, reaches the core's motion[0].
        ApplyArrayAction(floatArrayOf(1f, 0f, -1f, 0f, 0f, 0f))
        assertEquals(1f, NativeCore.motion[0], 0.001f)
    }

    @Test
    fun aMissingBiosStopsTheGameAndSaysWhich() {
        // The core needs gba_bios.bin and the fixture's bios folder is empty, so the game does not
        // run.
        val p = f.start(f.intent(core = f.core(bios = listOf("gba_bios.bin")))).get()
        assertFalse(NativeCore.running)
        assertEquals("打不开这个游戏", p.pageTitle)
        val need = p.biosVerdict!!.needs.single()
        assertEquals(listOf("gba_bios.bin"), need.names)
        // dest is the system folder the intent passed.
        assertEquals(f.system, need.dest)
        assertTrue(p.getMessage().text.contains("gba_bios.bin"))
        // The page starts with a note: A presses its first row, which the page focuses when built.
        p.dispatchKeyEvent(key(KeyEvent.KEYCODE_BUTTON_A))
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(p).nextStartedActivityForResult.intent.action)
        // Rebuilding the page focuses its first action row again.
        p.openPage(p::biosPage)
        assertTrue(p.row("选文件放进去").isFocused)
        p.dispatchKeyEvent(key(KeyEvent.KEYCODE_BACK))
        // BACK leaves the BIOS page for the menu.
        assertTrue(p.isMenuShown())
    }
}
