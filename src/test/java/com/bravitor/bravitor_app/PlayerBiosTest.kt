/*
 * Checks PlayerActivity when its core declares BIOS files that are missing from the system folder.
 * BIOS files found elsewhere under the root are copied in and the game starts. Otherwise a BIOS
 * page opens a document picker; the picks are copied into the system folder, and the player
 * finishes so the launcher can start it again on the same rom. setUp calls PlayerFixture.chinese()
 * and then builds PlayerFixture on a fresh TemporaryFolder, which supplies the core, the intent
 * and the system folder. NativeCore.running shows whether the game started.
 */
package com.bravitor.bravitor_app

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import com.bravitor.bravitor_app.PlayerFixture.Companion.waitFor
import core.NativeCore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

/** The player when the core wants a BIOS file that is not in the system folder. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class PlayerBiosTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private lateinit var f: PlayerFixture

    @Before
    fun setUp() {
        PlayerFixture.chinese()
        f = PlayerFixture(tmp.root)
    }

    /**
     * Writes text to a file under the temporary root and creates its folders; by default the text
     * is the path itself.
     */
    private fun file(path: String, text: String = path) = File(tmp.root, path).apply { parentFile!!.mkdirs(); writeText(text) }

    /** A game in a roms folder whose core needs [bios], started; the BIOS page is up when one is missing. */
    private fun play(vararg bios: String): PlayerActivity {
        val rom = file("roms/gba/game.gba")
        return f.start(f.intent(core = f.core(bios = bios.toList()), rom = rom)).get()
    }

    /**
     * Picked files are handed back as content URIs of the games FileProvider authority.
     */
    private fun uri(file: File): Uri =
        FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "com.bravitor.bravitor_app.games", file)

    /** Picks [files] in the document picker the BIOS page opens. */
    private fun pick(p: PlayerActivity, vararg files: File) {
        p.row("选文件放进去").performClick()
        val picker = shadowOf(p).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        assertTrue(picker.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        val data = Intent()
        // One pick is returned as data. Several are returned as clipData, with the first as the
        // initial item and the rest added after it.
        if (files.size == 1) data.data = uri(files[0])
        else data.clipData = ClipData.newRawUri("", uri(files[0])).apply { files.drop(1).forEach { addItem(ClipData.Item(uri(it))) } }
        shadowOf(p).receiveResult(picker.intent, Activity.RESULT_OK, data)
    }

    /**
     * One BIOS sits in roms/bios and one in system/sub, where it is needed as sub/scph7003.bin.
     * Both are expected at their needed paths before the game starts, with no menu shown.
     */
    @Test
    fun biosFilesElsewhereOnStorageAreCopiedAndTheGameStarts() {
        file("roms/bios/scph5501.bin", "bios one")
        file("system/sub/scph7003.bin", "bios two")
        val p = play("scph5501.bin", "sub/scph7003.bin")
        assertTrue(NativeCore.running)
        assertEquals("bios one", File(f.system, "scph5501.bin").readText())
        assertEquals("bios two", File(f.system, "sub/scph7003.bin").readText())
        assertFalse(p.isMenuShown())
    }

    @Test
    fun aPickedBiosIsCopiedAndTheLauncherRestartsThePlayerOnIt() {
        // The rig catches the restart. Idling the main looper for 200 ms lets scheduled work run
        // before the restart is looked for.
        val rig = LauncherRig()
        try {
            val p = play("dc/dc_boot.bin")
            assertTrue(p.getMessage().text.contains("dc_boot.bin"))
            // A single file for a single need is taken whatever its name.
            pick(p, file("Download/Dreamcast BIOS.bin", "boot"))
            waitFor { p.isFinishing }
            assertEquals("boot", File(f.system, "dc/dc_boot.bin").readText())
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
            val restart = rig.nextStarted()!!.first
            assertEquals(PlayerActivity::class.java.name, restart.component!!.className)
            assertEquals(p.intent.getStringExtra("rom"), restart.getStringExtra("rom"))
            // The player was replaced, not ended.
            assertFalse(rig.sent("bravitor/player_events").any { it.first == "ended" })
            val again = f.start(restart).get()
            assertTrue(NativeCore.running)
            assertFalse(again.isMenuShown())
        } finally {
            rig.close()
        }
    }

    /**
     * gone.bin is never written, so the copy fails and nothing lands in the system folder.
     */
    @Test
    fun aPickThatCannotBeReadLeavesThePlayerOnTheBiosPage() {
        val p = play("dc/dc_boot.bin")
        pick(p, File(tmp.root, "Download/gone.bin"))
        waitFor { p.root.hasText("没放进去，换个文件再试") }
        assertFalse(p.isFinishing)
        assertEquals("打不开这个游戏", p.pageTitle)
        assertFalse(File(f.system, "dc/dc_boot.bin").exists())
    }

    /**
     * DC_BOOT.BIN matches the need dc/dc_boot.bin ignoring case. dc_flash.bin matches no need, so
     * it goes to the system folder's root, and the message counts both files.
     */
    @Test
    fun pickedFilesGoToTheNeedByNameIgnoringCaseElseToTheSystemFolder() {
        val p = play("dc/dc_boot.bin")
        pick(p, file("Download/DC_BOOT.BIN", "boot"), file("Download/dc_flash.bin", "flash"))
        waitFor { p.isFinishing }
        assertEquals("boot", File(f.system, "dc/dc_boot.bin").readText())
        assertEquals("flash", File(f.system, "dc_flash.bin").readText())
        assertEquals("已放好 2 个文件，正在重新打开…", p.getMessage().text)
    }
}
