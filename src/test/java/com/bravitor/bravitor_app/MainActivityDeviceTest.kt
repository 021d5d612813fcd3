/*
 * Checks each method of the device channel against what Robolectric shadows report about the
 * device. Each test builds a LauncherRig, changes a shadow such as battery, storage, clock,
 * package manager, input devices or activity manager, then calls the method and compares the
 * answer. Some tests first clear process-wide one-time flags by reflection. A flag left set by an
 * earlier test would stop the launcher registering for this test's application.
 */
package com.bravitor.bravitor_app

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.hardware.input.InputManager
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Build
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import android.view.WindowManager
import app.bios.ScreenStateTracker
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowActivityManager
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowSystemClock
import java.io.File
import java.time.Duration

/** "bravitor/device": what it tells of this device, read from the device as it is now. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class MainActivityDeviceTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var rig: LauncherRig

    @Before fun start() {
        // The tracker registers once per process; this test's application must be the one it hears.
        ScreenStateTracker::class.java.getDeclaredField("registered").apply { isAccessible = true }
            .setBoolean(ScreenStateTracker, false)
        // The rig is built after the reset, so the launcher can register the tracker again for
        // this application.
        rig = LauncherRig()
    }

    @After fun close() = rig.close()

    /**
     * Registers an app that answers the MAIN/LAUNCHER query, as an app list would find it, with a
     * fixed label.
     */
    private fun launcherApp(pkg: String, activity: String, label: String) {
        val info = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply {
                packageName = pkg
                name = activity
                applicationInfo = ApplicationInfo().apply { packageName = pkg }
            }
            nonLocalizedLabel = label
        }
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), info)
    }

    @Test fun batteryAndPowerReadTheBattery() {
        // No battery broadcast has been sent yet, so the answer is null.
        assertNull(rig.device("battery"))
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra("level", 45).putExtra("scale", 50).putExtra("plugged", 1))
        // The level is scaled to a percentage: 45 of 50 gives 90, and plugged 1 counts as
        // charging.
        assertEquals(mapOf("level" to 90, "charging" to true), rig.device("battery"))
        val battery = shadowOf(app.getSystemService(BatteryManager::class.java))
        battery.setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 77)
        battery.setIsCharging(true)
        // The power method reads BatteryManager, not the sticky broadcast, so it sees 77 and not
        // 90.
        val power = rig.device("power") as Map<*, *>
        assertEquals(77, power["level"])
        assertEquals(true, power["charging"])
    }

    @Test fun freeSpaceReadsTheVolume() {
        // The arguments are block count, free blocks and available blocks; the answer follows the
        // available ones, 10 blocks here.
        ShadowStatFs.registerStats("/storage/emulated/0", 100, 20, 10)
        assertEquals(10L * ShadowStatFs.BLOCK_SIZE, rig.device("freeSpace"))
        ShadowStatFs.registerStats("/mnt/games", 100, 20, 3)
        // A path argument reads that volume instead of the primary storage path.
        assertEquals(3L * ShadowStatFs.BLOCK_SIZE, rig.device("freeSpace", mapOf("path" to "/mnt/games")))
    }

    @Test fun screenOffMsCountsOnlyTheTimeTheScreenWasOff() {
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        rig.idle()
        ShadowSystemClock.advanceBy(Duration.ofMillis(3000))
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        rig.idle()
        ShadowSystemClock.advanceBy(Duration.ofMillis(1000))
        // Three seconds passed while the screen was off and one after it came on, so only the 3000
        // ms of off time count.
        assertEquals(3000L, rig.device("screenOffMs"))
    }

    @Test fun uptimeMsFollowsTheClock() {
        val before = rig.device("uptimeMs") as Long
        ShadowSystemClock.advanceBy(Duration.ofMillis(1234))
        assertEquals(before + 1234, rig.device("uptimeMs"))
        // The answer is SystemClock.uptimeMillis, which the shadow clock moves.
        assertEquals(SystemClock.uptimeMillis(), rig.device("uptimeMs"))
    }

    @Test fun appsListsOtherLauncherAppsAndVita3kBuildsOnlyRealOnes() {
        launcherApp("com.example.emu", "com.example.emu.Main", "Emu")
        launcherApp(app.packageName, "com.bravitor.bravitor_app.MainActivity", "Self")
        launcherApp("org.vita3k.emulator", "org.vita3k.emulator.Emulator", "Vita3K")
        launcherApp("com.fake.vita3k", "com.fake.vita3k.Main", "Fake")
        val pm = shadowOf(app.packageManager)
        pm.addActivityIfNotPresent(ComponentName("org.vita3k.emulator", "org.vita3k.emulator.Emulator"))
        val apps = rig.device("apps") as List<*>
        // The app's own package is left out; the others come back in the order they were
        // registered.
        assertEquals(listOf("com.example.emu", "org.vita3k.emulator", "com.fake.vita3k"),
            apps.map { (it as Map<*, *>)["package"] })
        assertEquals("Emu", (apps[0] as Map<*, *>)["label"])
        // Only the component the package manager knows as an activity is listed; the look-alike
        // launcher entry is not.
        assertEquals(listOf("org.vita3k.emulator/org.vita3k.emulator.Emulator"), rig.device("vita3kBuilds"))
    }

    @Test fun componentsAndInstalledKeepWhatExists() {
        val pm = shadowOf(app.packageManager)
        pm.addActivityIfNotPresent(ComponentName("com.example.emu", "com.example.emu.Main"))
        pm.installPackage(PackageInfo().apply { packageName = "com.example.other" })
        // A short name with a leading dot is kept as given; a missing class and an unparsable
        // string are dropped.
        assertEquals(listOf("com.example.emu/.Main"), rig.device("components",
            mapOf("components" to listOf("com.example.emu/.Main", "com.example.emu/.Gone", "not a name"))))
        // Only packages the package manager has installed are returned.
        assertEquals(listOf("com.example.other"),
            rig.device("installed", mapOf("packages" to listOf("com.example.other", "com.example.none"))))
    }

    @Test fun formInfoAndPhoneDescribeTheDevice() {
        ShadowBuild.setManufacturer("Retro")
        ShadowBuild.setBrand("RetroBrand")
        ShadowBuild.setModel("Pocket 5")
        // Gamepad is false because no input device with gamepad sources is present yet.
        assertEquals(mapOf("manufacturer" to "Retro", "brand" to "RetroBrand", "model" to "Pocket 5", "gamepad" to false),
            rig.device("form"))
        // The sdk value matches the 35 this test runs with.
        assertEquals(mapOf("model" to "Pocket 5", "manufacturer" to "Retro", "os" to Build.VERSION.RELEASE, "sdk" to 35),
            rig.device("info"))
        // With no gamepad the device counts as a phone; adding one below flips both answers.
        assertEquals(true, rig.device("phone"))
        shadowOf(app.getSystemService(InputManager::class.java)).addInputDevice(InputDevice.Builder()
            .setId(7).setName("pad").setSources(InputDevice.SOURCE_GAMEPAD or InputDevice.SOURCE_JOYSTICK).build())
        assertEquals(true, (rig.device("form") as Map<*, *>)["gamepad"])
        assertEquals(false, rig.device("phone"))
    }

    @Test fun playerAliveLooksForThePlayerProcess() {
        val am = shadowOf(app.getSystemService(ActivityManager::class.java))
        am.setProcesses(listOf(ActivityManager.RunningAppProcessInfo(app.packageName, 1, null)))
        // The main process alone does not count as the player.
        assertEquals(false, rig.device("playerAlive"))
        am.setProcesses(listOf(ActivityManager.RunningAppProcessInfo(app.packageName + ":player", 2, null)))
        assertEquals(true, rig.device("playerAlive"))
    }

    @Test fun keepScreenOnAndMulticastLockSwitch() {
        // Reads only the keep-screen-on bit of the window flags.
        fun flags() = rig.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        rig.device("keepScreenOn", mapOf("on" to true))
        assertTrue(flags() != 0)
        rig.device("keepScreenOn", mapOf("on" to false))
        assertEquals(0, flags())
        val wifi = shadowOf(app.getSystemService(WifiManager::class.java))
        // Not reference counted: asking twice holds one lock, and one "off" lets it go.
        assertEquals(true, rig.device("multicastLock", mapOf("on" to true)))
        assertEquals(true, rig.device("multicastLock", mapOf("on" to true)))
        // Two on calls left exactly one lock held.
        assertEquals(1, wifi.activeLockCount)
        assertEquals(true, rig.device("multicastLock", mapOf("on" to false)))
        assertEquals(0, wifi.activeLockCount)
    }

    @Test fun swapABSwapsTheFaceButtons() {
        fun press(code: Int) = rig.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        // While the swap is on, A becomes B and Y becomes X, and the d-pad passes through
        // unchanged.
        rig.device("swapAB", mapOf("on" to true))
        press(KeyEvent.KEYCODE_BUTTON_A)
        press(KeyEvent.KEYCODE_BUTTON_Y)
        press(KeyEvent.KEYCODE_DPAD_UP)
        // A value other than true switches the swap off, so the next A stays A.
        rig.device("swapAB", mapOf("on" to "yes"))
        press(KeyEvent.KEYCODE_BUTTON_A)
        // The Flutter view has the focus and hands the keys to Dart.
        assertEquals(listOf(KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_DPAD_UP,
            KeyEvent.KEYCODE_BUTTON_A), rig.sent("flutter/keyevent").map { it.second })
    }

    @Test fun workShowsItsTextInAForegroundServiceUntilStopped() {
        rig.device("work", mapOf("text" to "Copying 3 games"))
        // Setting text starts the service; the started intent is used below to build the service
        // itself.
        val start = shadowOf(app).nextStartedService
        assertEquals(WorkService::class.java.name, start.component!!.className)
        // Asked for notifications once, whatever happens next.
        assertEquals(listOf("android.permission.POST_NOTIFICATIONS"),
            shadowOf(rig.activity).lastRequestedPermission.requestedPermissions.toList())
        // Running create and startCommand with that intent lets the shadow record the foreground
        // notification.
        val service = org.robolectric.Robolectric.buildService(WorkService::class.java, start).create().startCommand(0, 1).get()
        val shown = shadowOf(service).lastForegroundNotification
        assertEquals("Copying 3 games", shown.extras.getCharSequence("android.text").toString())
        // A null text stops the service.
        rig.device("work", mapOf("text" to null))
        assertEquals(WorkService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test fun logcatKeepsTheLaunchAndPlayerLines() {
        // The log stubs/logcat reads; "Bravitor" fills logcat's 8-wide tag column, so no space pads it.
        File(System.getenv("LOGCAT_FILE")).writeText("12-16 10:00:00.000 100 100 I/Bravitor: launch /a.gba: x\n" +
            "12-16 10:00:00.001 100 100 I/Bravitor: displays: 0\n12-16 10:00:00.002 200 201 W/BravitorPlayer: no core\n")
        // Only the launch line and the player line stay; the displays line is dropped. Each kept
        // line is rewritten with pid and tid padded to five columns and the level letter set apart
        // by spaces.
        assertEquals("12-16 10:00:00.000   100   100 I Bravitor: launch /a.gba: x\n" +
            "12-16 10:00:00.002   200   201 W BravitorPlayer: no core", rig.device("logcat"))
    }

    @Test fun lastExitsTellsTheRecordedCrashOnceAndSkipsThePlayersOwnExits() {
        // The crash hook goes in once per process: put it in for this test's files.
        rig.close()
        // The static flag is cleared by reflection so that building a new rig installs the hook
        // again.
        MainActivity::class.java.getDeclaredField("crashHookInstalled").apply { isAccessible = true }.setBoolean(null, false)
        val outer = Thread.getDefaultUncaughtExceptionHandler()
        // With no default handler set, the handler read after the rig is built is the one the
        // launcher installed.
        Thread.setDefaultUncaughtExceptionHandler(null)
        try {
            rig = LauncherRig()
            // Calling it records a crash the way an uncaught exception on this thread would.
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        } finally {
            // The runner's handler is put back whatever happens, so later tests keep it.
            Thread.setDefaultUncaughtExceptionHandler(outer)
        }
        val am = shadowOf(app.getSystemService(ActivityManager::class.java))
        // Each exit has the same description and a pss of 2048 × 1024 KB, which the answer reports
        // as 2048 MB.
        fun exit(process: String, reason: Int, time: Long) = am.addApplicationExitInfo(
            ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder().setProcessName(process).setReason(reason)
                .setTimestamp(time).setDescription("why").setPss(2048L * 1024).build())
        exit(app.packageName, ApplicationExitInfo.REASON_CRASH, 1000)
        // The player leaving on its own is the exit the answer leaves out.
        exit(app.packageName + ":player", ApplicationExitInfo.REASON_EXIT_SELF, 2000)
        exit(app.packageName + ":player", ApplicationExitInfo.REASON_LOW_MEMORY, 3000)
        val first = rig.device("lastExits") as List<*>
        // The first line is about the current process, and the second holds the recorded crash
        // with its thread and exception.
        assertTrue(first[0] as String, (first[0] as String).startsWith("本进程 pid "))
        assertTrue(first[1] as String, (first[1] as String).matches(Regex("(?s)上次崩溃的堆栈: .* · 线程 .+ · java.lang.IllegalStateException: boom.*")))
        // Newest first; the player quitting by itself is no news.
        assertEquals(4, first.size)
        // The exits follow newest first: the player's low-memory end at 3000 comes before the
        // main-process crash at 1000.
        assertTrue(first[2] as String, (first[2] as String).endsWith(" · :player · 内存不够被系统结束 · why · 内存 2048 MB"))
        assertTrue(first[3] as String, (first[3] as String).endsWith(" · 主进程 · 崩溃 (Java) · why · 内存 2048 MB"))
        // Each exit and the crash are told once.
        assertEquals(1, (rig.device("lastExits") as List<*>).size)
    }
}
