/*
 * Drives PlayerActivity's cheats page and core options page through PlayerFixture and NativeCore,
 * with the labels matched in Chinese after PlayerFixture.chinese() unless a test stores another
 * language. Database tests serve a folder tree through LocalServer and point bravitor.cheats.api
 * and bravitor.cheats.raw at it before the page opens; tearDown closes any server. Cheats are read
 * from the game's cheats file and shown as rows. Whether each is on decides what
 * NativeCore.runFrame writes into NativeCore.memory. Memory search and core options act on
 * NativeCore directly.
 */
package com.bravitor.bravitor_app

import android.content.Intent
import com.bravitor.bravitor_app.PlayerFixture.Companion.waitFor
import core.NativeCore
import org.junit.After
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
import org.robolectric.annotation.Config
import server.LocalServer
import java.io.File

/** The player's cheats (database lookup and download, rows, delete, memory search) and core options. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class PlayerCheatsTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private lateinit var f: PlayerFixture
    /**
     * Set only by serve; tearDown closes the last server that was started.
     */
    private var server: LocalServer? = null

    @Before
    fun setUp() {
        PlayerFixture.chinese()
        f = PlayerFixture(tmp.root)
    }

    @After
    fun tearDown() {
        server?.close()
    }

    /**
     * Three cheats in .cht form: a count, then numbered desc, code and optional enable lines. The
     * tests expect code 03:63 to write 0x63 to memory[3] on each frame while the cheat is on. The
     * explicit enable = false and the missing enable lines all show as off.
     */
    private val cht = "cheats = 3\n\ncheat0_desc = \"Infinite Lives\"\ncheat0_code = \"03:63\"\ncheat0_enable = false\n\n" +
        "cheat1_desc = \"Debug Menu\"\ncheat1_code = \"05:01\"\n\ncheat2_desc = \"C\"\ncheat2_code = \"06:02\"\n"

    /** The cheat database's folder of [platform] on the stand-in server. */
    private fun serve(folder: String): File {
        // Mirrors libretro-database/master/cht/<folder> under srv and points both the lookup and
        // the raw download at the same server.
        val dir = File(tmp.root, "srv/libretro/libretro-database/master/cht/$folder").apply { mkdirs() }
        val url = LocalServer(File(tmp.root, "srv")).also { server = it }.url
        listOf("bravitor.cheats.api", "bravitor.cheats.raw").forEach { System.setProperty(it, url) }
        return dir
    }

    private fun cheatsPage(intent: Intent = f.intent()): PlayerActivity {
        val p = f.start(intent).get()
        p.showMenu()
        p.row("金手指").performClick()
        return p
    }

    private fun PlayerActivity.downloads() = menuTexts().filter { it.startsWith("下载：") }

    @Test
    fun lookupOffersTheGamesCheatFilesAndADownloadLoadsThem() {
        val gg = serve("Sega - Game Gear")
        File(gg, "Sonic 3 (World).cht").writeText(cht)
        File(gg, "Sonic (World).cht").writeText("")
        File(gg, "Sonic 2.cht").writeText("")
        // A generic file name: the game is named by its folder.
        File(tmp.root, "Sonic 3").mkdirs()
        val p = cheatsPage(f.intent(rom = f.rom("Sonic 3/disc.gba")).putExtra("platform", "GG"))
        assertTrue(p.menuTexts().contains("正在找这个游戏的金手指…"))
        waitFor { p.downloads().isNotEmpty() }
        assertEquals(listOf("下载：Sonic 3 (World).cht", "下载：Sonic (World).cht"), p.downloads())

        p.row("下载：Sonic 3 (World).cht").performClick()
        waitFor { p.root.hasText("已添加 3 个金手指") }
        assertEquals(cht, p.cheatsFile.readText())
        assertEquals("关", p.row("无限命 · Infinite Lives").value)
        assertEquals("关", p.row("Debug Menu").value)
    }

    @Test
    fun aCheatRowSwitchesTheCheatInTheCoreAndStaysOnForTheNextRun() {
        val p = cheatsPage()
        assertTrue(p.menuTexts().contains("金手指库里没有这个平台"))
        p.cheatsFile.apply { parentFile!!.mkdirs() }.writeText(cht)
        p.refreshMenu()
        p.row("无限命 · Infinite Lives").performClick()
        assertEquals("开", p.row("无限命 · Infinite Lives").value)
        NativeCore.runFrame()
        assertEquals(0x63, NativeCore.memory[3].toInt())

        f.start()
        NativeCore.memory[3] = 0
        NativeCore.runFrame()
        assertEquals(0x63, NativeCore.memory[3].toInt())
        val q = cheatsPage()
        q.row("无限命 · Infinite Lives").performClick()
        assertEquals("关", q.row("无限命 · Infinite Lives").value)
        NativeCore.memory[3] = 0
        NativeCore.runFrame()
        assertEquals(0, NativeCore.memory[3].toInt())
    }

    @Test
    fun aPnachOfTheGameIsReadWhenItHasNoCheatFile() {
        File(f.saves, "cheats").mkdirs()
        File(f.saves, "cheats/game.pnach").writeText("// Infinite Lives\npatch=1,EE,00100000,word,00000063\n\n[Debug Menu]\npatch=1,EE,00100004,word,1\n")
        val p = cheatsPage()
        assertEquals("关", p.row("无限命 · Infinite Lives").value)
        assertEquals("关", p.row("Debug Menu").value)
    }

    @Test
    fun deleteArmsOnTheFirstTapAndRemovesOnTheSecond() {
        File(f.saves, "cheats").mkdirs()
        File(f.saves, "cheats/game.cht").writeText(cht)
        val p = cheatsPage()
        p.row("C").performClick()
        p.row("删除金手指").performClick()
        p.row("无限命 · Infinite Lives").performClick()
        assertEquals("再按一次删除", p.row("无限命 · Infinite Lives").value)
        p.row("Debug Menu").performClick()
        assertEquals("再按一次删除", p.row("Debug Menu").value)
        assertFalse(p.row("无限命 · Infinite Lives").hasText("再按一次删除"))
        p.row("Debug Menu").performClick()
        assertTrue(p.root.hasText("已删除「Debug Menu」"))
        assertEquals(listOf("无限命 · Infinite Lives", "C"), p.menuTexts())
        waitFor { p.cheatsFile.readText().startsWith("cheats = 2") }
        assertTrue(p.cheatsFile.readText().contains("cheat1_desc = \"C\""))
        // The on flag moved with its cheat.
        assertTrue(p.isCheatOn(1))
        assertFalse(p.isCheatOn(2))
    }

    @Test
    fun searchNarrowsTheCoresBytesByValueAndTurnsOneIntoACheat() {
        val p = cheatsPage()
        p.row("搜索内存").performClick()
        repeat(10) { p.row("数值").step(1) }
        p.row("找等于这个数值的位置").performClick()
        assertTrue(p.menuTexts().contains("还剩 8 个位置"))
        // The game ran between the two searches.
        NativeCore.memory[4] = 11
        p.refreshMenu()
        p.row("找等于这个数值的位置").performClick()
        assertTrue(p.menuTexts().contains("还剩 7 个位置"))
        assertFalse(p.menuTexts().contains("04 = 10"))

        p.row("08 = 10").performClick()
        assertTrue(p.root.hasText("已添加金手指「08 = 10」"))
        NativeCore.memory[8] = 0
        NativeCore.runFrame()
        assertEquals(10, NativeCore.memory[8].toInt())

        p.row("数值").step(1)
        p.row("找等于这个数值的位置").performClick()
        assertTrue(p.menuTexts().contains("还剩 0 个位置"))
        p.row("从头再找").performClick()
        assertTrue(p.menuTexts().contains("还剩 32 个位置"))
    }

    @Test
    fun coreOptionsStepResetAndTakePresetsKeptForTheGame() {
        val core = File(tmp.root, "opts.json").apply {
            writeText("""{"name": "opts", "extensions": ["gba"], "options": [
                {"key": "armsx2_renderer", "label": "Renderer", "values": ["Vulkan", "OpenGL", "Disabled"], "category": "video"},
                {"key": "interp", "label": "Audio > Audio Interpolation", "values": ["on"], "category": "sound"}],
                "presets": [{"name": "Fast", "options": {"armsx2_renderer": "OpenGL"}, "free": true}]}""")
        }
        fun open(): PlayerActivity = f.start(f.intent(core = core)).get().apply {
            showMenu()
            row("内核设置").performClick()
            waitFor { pageTitle == "内核设置" }
        }
        val p = open()
        assertEquals("图形渲染器", p.menuTexts().let { it[it.indexOf("画面") + 1] })
        assertFalse(p.menuTexts().contains("声音 › 声音插值"))
        p.row("图形渲染器").step(-1)
        assertEquals("Disabled", NativeCore.values["armsx2_renderer"])
        assertEquals("关", p.row("图形渲染器").value)
        p.row("图形渲染器").performClick()
        waitFor { p.row("图形渲染器").value == "Vulkan" }
        assertEquals("Vulkan", NativeCore.values["armsx2_renderer"])

        assertTrue(p.menuTexts().contains("armsx2_renderer=OpenGL"))
        p.row("预设").performClick()
        assertEquals("OpenGL", NativeCore.values["armsx2_renderer"])
        assertTrue(p.isFreeMode)
        p.row("显示全部设置").performClick()
        assertTrue(p.menuTexts().containsAll(listOf("声音", "声音 › 声音插值")))

        val q = open()
        assertEquals("OpenGL", NativeCore.values["armsx2_renderer"])
        q.row("全部恢复默认").performClick()
        waitFor { NativeCore.values["armsx2_renderer"] == "Vulkan" }
    }

    @Test
    fun coreOptionsInEnglishShowTheCoresLabelsAndAValueItDoesNotDeclare() {
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences("FlutterSharedPreferences", 0).edit().putString("flutter.ui_language", "en").commit()
        val core = File(tmp.root, "opts.json").apply {
            writeText("""{"name": "opts", "extensions": ["gba"], "options": [
                {"key": "armsx2_renderer", "label": "Renderer", "values": ["Vulkan", "Disabled"]},
                {"key": "mode", "label": "Mode", "values": ["a", "b"]}]}""")
        }
        val p = f.start(f.intent(core = core)).get()
        NativeCore.setOption("mode", "qq")
        p.showMenu()
        p.row("Core options").performClick()
        waitFor { p.pageTitle == "Core options" }
        p.row("Renderer").step(1)
        assertEquals("Disabled", p.row("Renderer").value)
        assertEquals("qq", p.row("Mode").value)
    }

    @Test
    fun noAnswerFromTheDatabaseShowsTheErrorAndATapTriesAgain() {
        val sms = serve("Sega - Master System - Mark III")
        server!!.close()
        val p = cheatsPage(f.intent(rom = f.rom("Test Game.gba")).putExtra("platform", "SMS"))
        waitFor { p.cheatLoadError != null }
        val error = "连不上 libretro 金手指库（ConnectException），检查网络后重试。"
        assertEquals(error, p.cheatLoadError)
        File(sms, "Test Game.cht").writeText(cht)
        serve("Sega - Master System - Mark III")
        p.row(error).performClick()
        waitFor { p.downloads().isNotEmpty() }
        assertEquals(null, p.cheatLoadError)
        assertEquals(listOf("下载：Test Game.cht"), p.downloads())
    }
}
