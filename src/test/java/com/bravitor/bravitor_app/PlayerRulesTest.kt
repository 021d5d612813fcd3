/*
 * Robolectric tests of the player rules that sit under its jobs. They cover which file is taken
 * from a zip or 7z archive, how slot and thumbnail files are named, which slots the save and load
 * grids show, and the notices shown when a save or load can't be done. The last test covers
 * putting a BIOS found beside the ROM in place.
 */
package com.bravitor.bravitor_app

import android.content.Intent
import android.view.KeyEvent
import com.bravitor.bravitor_app.PlayerFixture.Companion.idle
import com.bravitor.bravitor_app.PlayerFixture.Companion.key
import core.NativeCore
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile
import org.junit.Assert.assertArrayEquals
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
import org.robolectric.annotation.Config
import java.io.File

/** The rules the player's jobs rest on: archives, slot files and the save/load results. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class PlayerRulesTest {
    /**
     * Each test gets a new temporary folder, and the ROMs, archives and fixture files are created
     * in it.
     */
    @get:Rule
    val tmp = TemporaryFolder()
    private lateinit var f: PlayerFixture

    @Before
    fun setUp() {
        // Rows and notices are matched by their Chinese text, so this call runs before the fixture
        // is built.
        PlayerFixture.chinese()
        f = PlayerFixture(tmp.root)
    }

    /**
     * Writes a 7z archive in which a null value marks a directory entry. A new empty folder serves
     * as the source file for each entry, and its directory flag is then set from the value.
     */
    private fun sevenZ(name: String, entries: Map<String, ByteArray?>): File = File(tmp.root, name).apply {
        SevenZOutputFile(this).use { out ->
            entries.forEach { (n, bytes) ->
                val entry = out.createArchiveEntry(tmp.newFolder(), n)
                entry.isDirectory = bytes == null
                out.putArchiveEntry(entry)
                if (bytes != null) out.write(bytes)
                out.closeArchiveEntry()
            }
        }
    }

    @Test
    fun archivesUnpackTheFileTheCoreOpensElseTheLargest() {
        // The core opens .gba files, so the 2-byte sub/game.gba is chosen over the 1000-byte
        // big.bin. memory[0] equal to 5 shows that this file was loaded.
        val zip = f.zip("set.zip", mapOf("big.bin" to ByteArray(1000), "sub/" to ByteArray(0), "sub/game.gba" to byteArrayOf(5, 6)))
        val p = f.start(f.intent(rom = zip)).get()
        assertEquals(5, NativeCore.memory[0].toInt())

        val out = tmp.newFolder()
        val seven = sevenZ("set.7z", mapOf("docs" to null, "a.txt" to ByteArray(10), "b.dat" to ByteArray(50) { 3 }))
        // None of these entries is a .gba file, so the largest file is chosen: b.dat at 50 bytes,
        // over a.txt at 10 bytes; the directory is skipped.
        val picked = p.unpackRom(seven, out)
        assertEquals(File(out, "b.dat"), picked)
        assertArrayEquals(ByteArray(50) { 3 }, picked.readBytes())
        val gba = sevenZ("gba.7z", mapOf("x/game.gba" to byteArrayOf(1), "big.bin" to ByteArray(99)))
        // A .gba file inside a folder still wins over a larger file.
        assertEquals("game.gba", p.unpackRom(gba, out).name)
        // A file that is no archive runs as it is.
        val rom = f.rom()
        assertEquals(rom, p.unpackRom(rom, out))
    }

    @Test
    fun anArchiveWithoutAFileFailsTheStart() {
        // An archive that holds only a directory yields nothing to open, so the core never runs
        // and the start fails with a notice.
        val p = f.start(f.intent(rom = f.zip("empty.zip", mapOf("dir/" to ByteArray(0))))).get()
        assertFalse(NativeCore.running)
        assertEquals("内核没能打开这个游戏", p.getMessage().text.toString())
    }

    @Test
    fun slotFilesAndWhichSlotsTheMenusShow() {
        val p = f.start().get()
        // Slot -1 is the auto save and slot 0 the quick save; other slots add their number to the
        // name, and thumbnails add .png.
        assertEquals(File(f.saves, "game.state.auto"), p.getSlotFile(-1))
        assertEquals(File(f.saves, "game.state"), p.getSlotFile(0))
        assertEquals(File(f.saves, "game.state3.png"), p.getThumbnailFile(3))

        p.dispatchKeyEvent(key(KeyEvent.KEYCODE_BUTTON_SELECT))
        p.dispatchKeyEvent(key(KeyEvent.KEYCODE_BUTTON_R1))
        assertTrue(p.getSlotFile(0).isFile)
        assertTrue(p.root.hasText("已快速存档"))
        p.saveSlot(2)
        p.saveSlot(3)
        // Slot 2 is dated a minute ahead so that it becomes the newest and gets the newest tag
        // over slot 3.
        p.getSlotFile(2).setLastModified(System.currentTimeMillis() + 60_000)
        // The auto slot is written through the core alone, so it has no thumbnail and its cell
        // shows that there is no picture.
        NativeCore.saveState(p.getSlotFile(-1))

        p.showMenu()
        p.row("存档").performClick()
        // The save grid leaves out the quick and auto slots, while the load grid shows them.
        assertNull(p.cell("快速存档"))
        assertNull(p.cell("自动存档"))
        p.showMenu()
        p.row("读档").performClick()
        assertNotNull(p.cell("快速存档"))
        assertTrue(p.cell("自动存档")!!.hasText("没有画面"))
        assertTrue(p.cell("存档 2")!!.hasText("最新"))
        assertFalse(p.cell("存档 3")!!.hasText("最新"))
        assertTrue(p.cell("存档 4")!!.hasText("空位置"))
    }

    @Test
    fun loadResultsEmptyFailedAndAnotherCoresState() {
        val p = f.start().get()
        p.dispatchKeyEvent(key(KeyEvent.KEYCODE_BUTTON_SELECT))
        p.dispatchKeyEvent(key(KeyEvent.KEYCODE_BUTTON_L1))
        assertTrue(p.root.hasText("还没有快速存档：Select + R1 存一个"))
        p.loadSlot(3)
        assertTrue(p.root.hasText("存档 3是空的"))

        p.getSlotFile(4).apply { parentFile!!.mkdirs(); writeText("garbage") }
        p.loadSlot(4)
        assertTrue(p.root.hasText("读档失败"))

        val other = "这份存档是另一个模拟器内核存的，换回那个内核才能读。要带过来：用那个内核读档后在游戏里存一次档"
        // The state file names another core. The load is refused with a notice, no other-core flag
        // remains, and memory[0] keeps its non-zero value rather than the file's zeros.
        p.getSlotFile(2).writeText("state\ncore=othercore\nframe=5\nmemory=" + "00".repeat(32) + "\n")
        p.loadSlot(2)
        assertTrue(p.root.hasText(other))
        assertFalse(p.isOtherCoreState())
        assertEquals(10, NativeCore.memory[0].toInt())
    }

    @Test
    fun saveResultsNotRunningAndUnsupported() {
        // This core can't make states, so the save stops with a notice and writes no file.
        val p = f.start(f.intent(core = f.core(states = false))).get()
        p.saveSlot(1)
        assertTrue(p.root.hasText("这个内核不支持即时存档"))
        assertFalse(p.getSlotFile(1).isFile)
        // Once the core is released, a save asked through the command broadcast gets the notice
        // that the game hasn't started.
        PlayerActivity.releaseCore()
        p.sendBroadcast(Intent("com.bravitor.bravitor_app.PLAYER_COMMAND").setPackage(p.packageName)
            .putExtra("do", "save").putExtra("slot", 1))
        idle()
        assertTrue(p.root.hasText("游戏还没开始，进游戏后再存档"))
    }

    @Test
    fun aMissingBiosFoundBesideTheRomIsPutInPlaceAndTheGameStarts() {
        File(tmp.root, "gba_bios.bin").writeBytes(ByteArray(16) { 1 })
        // The BIOS that the core lists is missing from the system folder but lies beside the ROM,
        // so it is copied there and the game starts with no BIOS verdict.
        val p = f.start(f.intent(core = f.core(bios = listOf("gba_bios.bin")))).get()
        assertTrue(File(f.system, "gba_bios.bin").isFile)
        assertTrue(NativeCore.running)
        assertNull(p.biosVerdict)
    }
}
