/*
 * Tests the player's GPU driver page on a simulated arm64 Adreno device, starting the player
 * through PlayerFixture and opening the page from the menu. ShadowAdrenoGles fakes the GL renderer
 * string. adreno() fakes the ABI, the Vulkan hardware property and an APK holding hook libraries.
 * driverZip builds driver packages, which are imported directly, through the document picker, or
 * downloaded from a LocalServer. Each test reads the menu texts and the library path
 * NativeCore.gpuDriver receives. The renderer and the CDN system property are static, so setUp and
 * tearDown reset them between tests.
 */
package com.bravitor.bravitor_app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.opengl.GLES20
import app.bios.GpuDriverManager
import com.bravitor.bravitor_app.PlayerFixture.Companion.waitFor
import core.NativeCore
import org.json.JSONObject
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowSystemProperties
import server.LocalServer
import java.io.File

/** The GL renderer string as an Adreno device's driver gives it. */
@Implements(GLES20::class)
class ShadowAdrenoGles {
    companion object {
        /**
         * Static and shared across tests; setUp sets a 730 and the Turnip test switches to a 540
         * partway through.
         */
        var renderer: String? = null

        @JvmStatic
        @Implementation
        fun glGetString(name: Int): String? = renderer
    }
}

/** The GPU driver page, each job from the player's start with driver zips made here. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], shadows = [ShadowAdrenoGles::class])
class PlayerGpuTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private lateinit var f: PlayerFixture
    private var server: LocalServer? = null

    @Before
    fun setUp() {
        PlayerFixture.chinese()
        f = PlayerFixture(tmp.root)
        // A renderer that auto takes Turnip on once Turnip is installed, as the Turnip test
        // checks.
        ShadowAdrenoGles.renderer = "Adreno (TM) 730"
    }

    @After
    fun tearDown() {
        server?.close()
        // Cleared so that a later test does not try to download from a closed server.
        System.clearProperty("bravitor.drivers.cdn")
    }

    /** An arm64 device whose Vulkan driver is Adreno, its APK holding the hook libraries (all, or one missing). */
    private fun adreno(allHooks: Boolean = true) {
        ShadowBuild.setSupportedAbis(arrayOf("arm64-v8a"))
        ShadowSystemProperties.override("ro.hardware.vulkan", "adreno")
        val hooks = listOf("libhook_impl.so", "libmain_hook.so", "libfile_redirect_hook.so", "libgsl_alloc_hook.so")
        // sourceDir points at a zip with one entry per hook under lib/arm64-v8a; with allHooks
        // false, libhook_impl.so is dropped and the page then refuses custom drivers.
        RuntimeEnvironment.getApplication().applicationInfo.sourceDir =
            f.zip("app.apk", hooks.drop(if (allHooks) 0 else 1).associate { "lib/arm64-v8a/$it" to byteArrayOf(1) }).path
    }

    /**
     * meta.json exists only when name is given and the drv/ library only when lib is given; with
     * lib null, meta still names libvulkan_x.so, so the zip names a library it lacks.
     */
    private fun driverZip(path: String, name: String?, lib: String?): File = f.zip(path, listOfNotNull(
        name?.let { "meta.json" to JSONObject().put("name", it).put("libraryName", lib ?: "libvulkan_x.so").toString().toByteArray() },
        lib?.let { "drv/$it" to byteArrayOf(7) },
    ).toMap())

    private fun install(p: PlayerActivity, name: String): GpuDriverManager.Driver {
        Thread.sleep(2) // an import's id is its millisecond
        // refreshMenu rebuilds the open page so the new driver's row is there for the checks that
        // follow.
        return GpuDriverManager.importDriver(p, Uri.fromFile(driverZip("$name.zip", name, "lib$name.so"))).getOrThrow()
            .also { p.refreshMenu() }
    }

    /**
     * Each call starts a new player, opens the menu and clicks the driver row.
     */
    private fun gpuPage(): PlayerActivity = f.start().get().apply {
        showMenu()
        row("GPU 驱动").performClick()
    }

    /**
     * The full path the core is handed once this driver is applied.
     */
    private fun lib(d: GpuDriverManager.Driver) = File(d.dir, d.library).path

    @Test
    fun pageListsDriversWithTheChoiceMarkedAndAppliesOne() {
        adreno()
        val p = gpuPage()
        val custom = install(p, "Custom")
        // Auto is in use at first; Turnip offers a download, an imported driver is a stepping row,
        // and the import row comes last.
        assertEquals(
            listOf("自动", "使用中", "系统驱动", "Turnip 26.2.7", "下载", "Custom", "‹", "›", "导入驱动包"),
            p.menuTexts(),
        )
        p.row("系统驱动").performClick()
        assertEquals("使用中", p.row("系统驱动").value)
        assertEquals("", NativeCore.gpuDriver)
        p.row("Custom").performClick()
        assertEquals("使用中", p.row("Custom").value)
        assertFalse(p.row("系统驱动").hasText("使用中"))
        assertEquals(lib(custom), NativeCore.gpuDriver)
        // The notice names the driver just applied.
        assertTrue(p.root.hasText("GPU 驱动：Custom"))
        // The choice is this game's: the next start hands it to the core again.
        NativeCore.gpuDriver = ""
        f.start()
        assertEquals(lib(custom), NativeCore.gpuDriver)
        // Auto without Turnip installed is the system driver.
        p.row("自动").performClick()
        assertEquals("使用中", p.row("自动").value)
        assertEquals("", NativeCore.gpuDriver)
    }

    @Test
    fun leftDeletesADriverAndTheChosenOneFallsBackRightApplies() {
        adreno()
        val p = gpuPage()
        val a = install(p, "Alpha")
        install(p, "Beta")
        // The right arrow applies Alpha.
        p.row("Alpha").step(1)
        assertEquals(lib(a), NativeCore.gpuDriver)
        // The left arrow deletes; Beta was not in use, so Alpha stays chosen.
        p.row("Beta").step(-1)
        assertTrue(p.root.hasText("已删除「Beta」"))
        assertEquals(listOf("Alpha"), GpuDriverManager.listDrivers(p).map { it.name })
        assertEquals("使用中", p.row("Alpha").value)
        // Deleting the chosen driver also removes its library file and moves the choice back to
        // auto.
        p.row("Alpha").step(-1)
        assertTrue(GpuDriverManager.listDrivers(p).isEmpty())
        assertFalse(File(a.dir, a.library).exists())
        assertEquals("使用中", p.row("自动").value)
        assertEquals("", NativeCore.gpuDriver)
    }

    @Test
    fun turnipDownloadsFromTheServerOrSaysItFailedThenApplies() {
        adreno()
        // The server serves files from this folder, which is empty for now, so the first download
        // fails.
        val cdn = File(tmp.root, "cdn").apply { mkdirs() }
        server = LocalServer(cdn)
        System.setProperty("bravitor.drivers.cdn", server!!.url)
        val p = gpuPage()
        p.row("Turnip 26.2.7").performClick()
        assertTrue(p.root.hasText("正在下载 Turnip…"))
        waitFor { p.root.hasText("下载失败，检查网络后再试") }
        // A failed download leaves the choice on auto.
        assertEquals("auto", p.gpuDriver())

        File(cdn, "app/releases/cores/system").mkdirs()
        // Written under tmp.root/cdn, the folder the server serves, at the path the player
        // downloads from.
        driverZip("cdn/app/releases/cores/system/turnip-26.2.7.zip", "Turnip", "libvulkan_freedreno.so")
        p.row("Turnip 26.2.7").performClick()
        // The download finishes asynchronously; waitFor idles the looper until the choice becomes
        // the driver's id.
        waitFor { p.gpuDriver() == "turnip-26.2.7" }
        val turnip = GpuDriverManager.findDriver(p, "turnip-26.2.7")!!
        assertEquals(lib(turnip), NativeCore.gpuDriver)
        assertEquals("使用中", p.row("Turnip 26.2.7").value)
        // No partial download file is left once the download has finished.
        assertFalse(File(GpuDriverManager.getDriversDir(p), "turnip-26.2.7.zip.part").exists())

        // Installed: auto takes it on an Adreno Turnip supports, not on one it doesn't.
        p.row("自动").performClick()
        assertEquals(lib(turnip), NativeCore.gpuDriver)
        // On this renderer auto falls back, and the page swaps the Turnip row for a notice.
        ShadowAdrenoGles.renderer = "Adreno (TM) 540"
        p.row("自动").performClick()
        assertEquals("", NativeCore.gpuDriver)
        assertTrue(p.menuTexts().contains("Turnip 不支持这块 Adreno"))
        assertFalse(p.menuTexts().contains("Turnip 26.2.7"))
    }

    @Test
    fun importThroughThePickerAppliesADriverAndRefusesOtherZips() {
        adreno()
        val p = gpuPage()
        fun pick(zip: File) {
            p.row("导入驱动包").performClick()
            val started = shadowOf(p).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.action)
            assertEquals(45, started.requestCode)
            shadowOf(p).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(zip)))
        }
        pick(driverZip("good.zip", "Imported", "libvulkan_imp.so"))
        // Imported drivers get ids starting with user-.
        waitFor { p.gpuDriver().startsWith("user-") }
        assertEquals("使用中", p.row("Imported").value)
        assertTrue(NativeCore.gpuDriver.endsWith("/libvulkan_imp.so"))

        for (zip in listOf(driverZip("nolib.zip", "NoLib", null), driverZip("nometa.zip", null, "libvulkan_n.so"))) {
            // Clears the last notice so the wait below cannot pass on text left from the previous
            // zip.
            p.showNotice("")
            pick(zip)
            waitFor { p.root.hasText("这不是驱动包") }
        }
        // Neither refused zip added a driver.
        assertEquals(listOf("Imported"), GpuDriverManager.listDrivers(p).map { it.name })
    }

    @Test
    fun deviceThatTakesNoCustomDriverSaysSo() {
        val rows = listOf("自动", "使用中", "系统驱动", "这台设备用不了自定义驱动")
        assertEquals(rows, gpuPage().menuTexts()) // Robolectric's device: no arm64 Adreno
        adreno(allHooks = false)
        val p = gpuPage()
        assertEquals(rows, p.menuTexts())
        // A driver recorded for the game is not handed to the core.
        p.setGpuDriver(install(p, "Kept").id)
        assertEquals("", NativeCore.gpuDriver)
    }
}
