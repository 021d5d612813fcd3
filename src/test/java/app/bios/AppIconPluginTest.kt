/*
 * Robolectric tests of the bravitor/app_icon channel on MainActivity. set only queues an icon, and
 * ground repaints the window background at once. The launcher alias is switched only after the
 * activity stops while the package has no process other than its main one, and that process is
 * cached. The helpers call the channel, read the window colour, read alias states and fake the
 * running process list.
 */
package app.bios

import android.app.ActivityManager
import android.content.ComponentName
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import app.bios.SecondScreenTestKit.call
import app.bios.SecondScreenTestKit.launch
import com.bravitor.bravitor_app.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** bravitor/app_icon: the icon is queued at once and switched later, in the background. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class AppIconPluginTest {
    private val icon = "bravitor/app_icon"
    private fun MainActivity.call(method: String, args: Any? = null) = flutterEngine!!.dartExecutor.call(icon, method, args)
    private fun MainActivity.ground() = (window.decorView.background as ColorDrawable).color
    /**
     * Reads the enabled state of an activity alias by its class name under the app package;
     * DEFAULT means it still has its manifest value.
     */
    private fun state(alias: String) = RuntimeEnvironment.getApplication().packageManager
        .getComponentEnabledSetting(ComponentName("com.bravitor.bravitor_app", "com.bravitor.bravitor_app.$alias"))
    /**
     * Replaces the process list the ActivityManager shadow reports; each pair is a process name
     * and its importance.
     */
    private fun processes(vararg running: Pair<String, Int>) =
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager::class.java))
            .setProcesses(running.map { (name, importance) ->
                ActivityManager.RunningAppProcessInfo(name, 1, null).also { it.importance = importance } })

    @Test
    fun setQueuesTheIconAndGroundPaintsTheSplash() {
        val main = launch().get()
        assertEquals(0xFFEEF0F4.toInt(), main.ground())
        assertEquals("default", main.call("current").value)
        assertEquals(true, main.call("set", mapOf("icon" to "museum")).value)
        assertEquals("museum", main.call("current").value)
        // The queued icon is already reported as current while its alias stays untouched.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, state("IconMuseum"))

        assertEquals(true, main.call("ground", mapOf("ground" to "night")).value)
        assertEquals(0xFF0F1220.toInt(), main.ground())
        // Choosing the icon already in use drops the queued one.
        main.call("set", mapOf("icon" to "default"))
        assertEquals("default", main.call("current").value)
        // An unknown icon fails with code bad and the name as the message, and the current icon
        // stays as it was.
        val bad = main.call("set", mapOf("icon" to "castle"))
        assertEquals("bad" to "castle", bad.errorCode to bad.errorMessage)
        assertEquals("default", main.call("current").value)
    }

    @Test
    fun iconSwitchesOnlyInTheBackground() {
        val controller = launch()
        val main = controller.get()
        main.call("set", mapOf("icon" to "controller"))
        val visible = ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE
        val cached = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
        // Two cases where the switch must wait: the main process is still visible, or a cached
        // :player process runs beside the cached main one.
        for (running in listOf(arrayOf(main.packageName to visible),
                arrayOf(main.packageName to cached, "${main.packageName}:player" to cached))) {
            processes(*running)
            controller.pause().stop()
            // Advances the clock 1.5 s so that any delayed switch would have run by now.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_500))
            assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, state("IconController"))
            controller.restart().resume()
        }
        // Only the main process is left, and it is cached, so this time the switch happens.
        processes(main.packageName to cached)
        controller.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_500))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state("IconController"))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state("IconDefault"))
        assertEquals("controller", main.call("current").value)
        // Once the switch is done, the pending entry is removed from the app_icon preferences.
        assertEquals(null, main.getSharedPreferences("app_icon", 0).getString("pending", null))
    }
}
