/*
 * Exercises the home method channel from the Dart side of a launched MainActivity: the list of
 * installed apps with icons and a game flag, a per-app screen choice, switching the home
 * components, the reported home state, opening home settings, and launching apps on a chosen
 * display. Fixtures come from SecondScreenTestKit (installApp, addSecondScreen, launch). Results
 * are read from the reply, from the package manager, or from the activity's queue of started
 * intents. nextStart takes one entry off that queue, so each open call is followed by exactly one
 * nextStart before the next open.
 */
package app.bios

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.provider.Settings
import app.bios.SecondScreenTestKit.addSecondScreen
import app.bios.SecondScreenTestKit.call
import app.bios.SecondScreenTestKit.installApp
import app.bios.SecondScreenTestKit.launch
import app.bios.SecondScreenTestKit.nextStart
import com.bravitor.bravitor_app.MainActivity
import com.bravitor.bravitor_app.SecondHome
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** bravitor/home: the app list, per-app screens, the home components and opening apps. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class HomeChannelTest {
    /**
     * Channel name used by every call in this class.
     */
    private val home = "bravitor/home"
    /**
     * A getter, so each read goes through the current test's application rather than a value
     * captured once.
     */
    private val pm get() = RuntimeEnvironment.getApplication().packageManager
    /**
     * Sends the call through the activity's own Flutter engine; the !! fails the test at once if
     * no engine is attached.
     */
    private fun MainActivity.call(method: String, args: Any? = null) = flutterEngine!!.dartExecutor.call(home, method, args)
    /**
     * Reads the stored enabled state of one of the app's components; a component never set reads
     * as the default-state constant, not as enabled.
     */
    private fun enabled(name: String) = pm.getComponentEnabledSetting(ComponentName("com.bravitor.bravitor_app", name))

    @Test
    fun appsWithIconsAndGameFlag() {
        // Installed before notes, the reverse of the expected order, so the assertion below shows
        // the list is sorted rather than kept in install order.
        installApp("org.example.racer", ApplicationInfo.CATEGORY_GAME)
        installApp("org.example.notes")
        @Suppress("UNCHECKED_CAST")
        val apps = launch().get().call("apps").value as List<Map<String, Any>>
        // The game flag is true only for the app marked with the game category; the undefined
        // category gives false.
        assertEquals(listOf("org.example.notes" to false, "org.example.racer" to true), apps.map { it["package"] to it["game"] })
        // Only the first two bytes of the first app's icon are compared, so the check covers the
        // encoded header and not the pixels.
        assertArrayEquals(byteArrayOf(0x89.toByte(), 'P'.code.toByte()), (apps[0]["icon"] as ByteArray).copyOf(2))
    }

    @Test
    fun appScreenIsStoredAndCleared() {
        val main = launch().get()
        // Nothing stored yet gives a null reply, not an empty string.
        assertNull(main.call("appScreen", mapOf("package" to "org.example.notes")).value)
        main.call("setAppScreen", mapOf("package" to "org.example.notes", "value" to "lower"))
        assertEquals("lower", main.call("appScreen", mapOf("package" to "org.example.notes")).value)
        // Setting the value to null clears the stored choice, as the null read that follows shows.
        main.call("setAppScreen", mapOf("package" to "org.example.notes", "value" to null))
        assertNull(main.call("appScreen", mapOf("package" to "org.example.notes")).value)
    }

    @Test
    fun setSwitchesHomeAndSecondHomeTogether() {
        val main = launch().get()
        // One set call is expected to enable both the Home component and SecondHome together.
        main.call("set", mapOf("on" to true))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, enabled("com.bravitor.bravitor_app.Home"))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, enabled(SecondHome::class.java.name))
        // The only home on this device, so it is the default one.
        assertEquals(mapOf("on" to true, "isDefault" to true, "startedAsHome" to false), main.call("state").value)
        main.call("set", mapOf("on" to false))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, enabled("com.bravitor.bravitor_app.Home"))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, enabled(SecondHome::class.java.name))
        // Turned off, isDefault drops to false along with on.
        assertEquals(mapOf("on" to false, "isDefault" to false, "startedAsHome" to false), main.call("state").value)
    }

    @Test
    fun secondHomeFollowsHomeAtStartAndStartedAsHomeIsKept() {
        // Home is enabled straight through the package manager before launch, so SecondHome being
        // enabled afterwards must come from MainActivity's own start-up.
        pm.setComponentEnabledSetting(ComponentName("com.bravitor.bravitor_app", "com.bravitor.bravitor_app.Home"),
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP)
        // A main-action intent with the home category, aimed at MainActivity, is how the system
        // starts a home; state must then report startedAsHome.
        val asHome = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
            .setClassName("com.bravitor.bravitor_app", MainActivity::class.java.name)
        val main = launch(asHome).get()
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, enabled(SecondHome::class.java.name))
        // state replies with a map; only its startedAsHome entry is checked here.
        assertEquals(true, (main.call("state").value as Map<*, *>)["startedAsHome"])
    }

    @Test
    fun chooseOpensHomeSettings() {
        val main = launch().get()
        // choose answers true and leaves one started intent, which must carry the home-settings
        // action.
        assertEquals(true, main.call("choose").value)
        assertEquals(Settings.ACTION_HOME_SETTINGS, nextStart(main).first.action)
    }

    @Test
    fun openUsesTheStoredScreen() {
        installApp("org.example.notes")
        val main = launch().get()
        // No second screen: opened where the system likes.
        assertEquals(true, main.call("open", mapOf("package" to "org.example.notes")).value)
        // -1 means the start carried no launch display in its options.
        assertEquals(-1, nextStart(main).second)

        val second = addSecondScreen()
        assertEquals(true, main.call("open", mapOf("package" to "org.example.notes")).value)
        // With a second screen but no stored choice, the launch is sent to display 0 explicitly
        // rather than left unnamed.
        assertEquals(0, nextStart(main).second)
        main.call("setAppScreen", mapOf("package" to "org.example.notes", "value" to "lower"))
        assertEquals(true, main.call("open", mapOf("package" to "org.example.notes")).value)
        // With "lower" stored, the launch goes to the added screen's id and still targets the
        // app's own package.
        val (launch, display) = nextStart(main)
        assertEquals(second, display)
        assertEquals("org.example.notes", launch.component!!.packageName)

        // A package that is not installed is answered with false.
        assertEquals(false, main.call("open", mapOf("package" to "org.example.none")).value)
    }
}
