package app.bios

import android.app.Activity
import android.app.ActivityOptions
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.display.DisplayManager
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.view.Display
import com.bravitor.bravitor_app.MainActivity
import com.bravitor.bravitor_app.SecondHome
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream

/**
 * Host end of the home method channel: lists launchable apps, launches them on
 * a chosen display, stores a per-app screen choice and toggles the home
 * components.
 */
class HomeChannel(
    private val activity: Activity,
    messenger: BinaryMessenger,
) {
    private val channel = MethodChannel(messenger, "bravitor/home")
    /**
     * Resolved by a class-name string under the app package, not by a class reference.
     */
    private val homeComponent = ComponentName(activity, "${activity.packageName}.Home")
    private val secondHomeComponent = ComponentName(activity, SecondHome::class.java)

    /** Reported to Flutter in `state`. */
    private var startedAsHome = false
    /**
     * Keys are package names, and values are the stored screen choice.
     */
    private val prefs by lazy { activity.getSharedPreferences("app_screens", Context.MODE_PRIVATE) }

    init {
        // Bring SecondHome in line with the current state of the Home component.
        try { setSecondHomeEnabled(isHomeEnabled()) } catch (_: Exception) { }
        channel.setMethodCallHandler { call, result ->
            when (call.method) {
                "apps" -> Thread { loadAppsAsync(result) }.start()
                "appScreen" -> result.success(prefs.getString(call.argument("package") ?: "", null))
                "setAppScreen" -> {
                    val pkg = call.argument<String>("package") ?: ""
                    val value = call.argument<String>("value")
                    // null clears the stored choice.
                    prefs.edit().also { e ->
                        if (value == null) e.remove(pkg) else e.putString(pkg, value)
                    }.apply()
                    result.success(null)
                }
                "set" -> {
                    val on = call.argument<Boolean>("on") ?: false
                    // DONT_KILL_APP keeps this process alive while its own component changes.
                    activity.packageManager.setComponentEnabledSetting(
                        homeComponent,
                        if (on) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        else PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP,
                    )
                    // SecondHome follows Home, so both are on or both are off.
                    setSecondHomeEnabled(on)
                    result.success(null)
                }
                // Opens the system home-app settings; `true` if the activity was started.
                "choose" -> {
                    val intent = Intent(Settings.ACTION_HOME_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    // Any start failure, such as no activity handling this intent, reports false.
                    result.success(try { activity.startActivity(intent); true } catch (_: Exception) { false })
                }
                "state" -> result.success(
                    mapOf("on" to isHomeEnabled(), "isDefault" to isDefaultHome(), "startedAsHome" to startedAsHome),
                )
                "open" -> result.success(launchApp(call.argument("package") ?: ""))
                else -> result.notImplemented()
            }
        }
    }

    private fun isHomeEnabled(): Boolean =
        activity.packageManager.getComponentEnabledSetting(homeComponent) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED

    /** Whether this app is the device's default home handler. */
    private fun isDefaultHome(): Boolean {
        val probe = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        val handler = activity.packageManager.resolveActivity(probe, PackageManager.MATCH_DEFAULT_ONLY)
        // When no default home is chosen, the system resolver answers from another package, so
        // this reads false.
        return handler?.activityInfo?.packageName == activity.packageName
    }

    /** Enables or disables the SecondHome component, unless it is already in that state. */
    private fun setSecondHomeEnabled(on: Boolean) {
        val desired = if (on) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                      else PackageManager.COMPONENT_ENABLED_STATE_DISABLED
        if (activity.packageManager.getComponentEnabledSetting(secondHomeComponent) == desired) return
        activity.packageManager.setComponentEnabledSetting(secondHomeComponent, desired, PackageManager.DONT_KILL_APP)
    }

    /** Sends a `home` event to Flutter. */
    fun sendHomeEvent() {
        channel.invokeMethod("home", null)
    }

    fun setStartedAsHome(value: Boolean) {
        startedAsHome = value
    }

    /** Builds the app list on the calling thread and replies on the UI thread. */
    private fun loadAppsAsync(result: MethodChannel.Result) {
        val apps = queryLaunchableApps()
        activity.runOnUiThread { replyApps(result, apps) }
    }

    private fun replyApps(result: MethodChannel.Result, apps: List<Map<String, Any>>) {
        result.success(apps)
    }

    /**
     * Launchable apps other than this one, one entry per package, each with a
     * 48dp PNG icon and a game flag, sorted by label.
     */
    private fun queryLaunchableApps(): List<Map<String, Any>> {
        val pm = activity.packageManager
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val res = activity.resources
        // 48dp in pixels, for example 96 px at density 2.0.
        val px = (48 * res.displayMetrics.density).toInt()

        return pm.queryIntentActivities(intent, 0)
            .filter { it.activityInfo.packageName != activity.packageName }
            .distinctBy { it.activityInfo.packageName }
            .map { info ->
                val bmp = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888)
                info.loadIcon(pm).apply { setBounds(0, 0, px, px) }
                    .draw(Canvas(bmp))
                val png = ByteArrayOutputStream()
                bmp.compress(Bitmap.CompressFormat.PNG, 100, png)
                mapOf(
                    "package" to info.activityInfo.packageName,
                    "label" to info.loadLabel(pm).toString(),
                    "icon" to png.toByteArray(),
                    "game" to (
                        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                            info.activityInfo.applicationInfo.category ==
                                ApplicationInfo.CATEGORY_GAME) ||
                            (info.activityInfo.applicationInfo.flags and
                                ApplicationInfo.FLAG_IS_GAME) != 0
                    ),
                )
            }
            .sortedBy { it["label"] as String }
    }

    // Null when no non-external display is powered on. Otherwise that display
    // if the package's stored screen is "lower", else the first external
    // display (or null if there is none).
    private fun findTargetDisplay(pkg: String): Display? {
        val displays = (activity.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager).displays
        val lowerDisplay = displays.firstOrNull { !DisplayHelper.isExternalId(it.displayId) && it.state != Display.STATE_OFF }
            ?: return null
        // With no stored choice, the default is "upper". Any value other than "lower" targets an
        // external display.
        if (prefs.getString(pkg, "upper") == "lower") return lowerDisplay
        return displays.firstOrNull { DisplayHelper.isExternalId(it.displayId) }
    }

    /**
     * Launches `pkg`, on the display chosen by [findTargetDisplay] when there is
     * one. Returns false if the package has no launch intent or can't be started.
     */
    private fun launchApp(pkg: String): Boolean {
        val launch = activity.packageManager.getLaunchIntentForPackage(pkg) ?: return false
        return try {
            // The app starts in its own task rather than inside this activity's task.
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val target = findTargetDisplay(pkg)
            if (target == null) {
                activity.startActivity(launch)
            } else {
                // Tell the player session which display the app is going to.
                (activity as? MainActivity)?.secondScreen?.onDisplayReady(target.displayId)
                activity.startActivity(
                    launch,
                    ActivityOptions.makeBasic().setLaunchDisplayId(target.displayId).toBundle(),
                )
            }
            true
        } catch (e: Exception) {
            Log.e("Launcher", "can't open $pkg: $e")
            false
        }
    }
}
