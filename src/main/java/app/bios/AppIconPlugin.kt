/*
 * Lets the Flutter side pick the launcher icon among activity-alias components and keeps the
 * window and splash background in step with a stored ground colour. A "set" call only records the
 * wanted icon as "pending" in preferences and updates the splash theme at once. The real component
 * switch happens later: scheduleIconCheck waits 1.5 seconds, then applyPendingIcon switches only
 * when the main process is not visible and the ":player" process is not running. The "pending" and
 * "ground" preference entries are the state shared by the channel handler, init and the delayed
 * check, while the enabled icon is always read back from PackageManager.
 */
package app.bios

import android.app.Activity
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.Locale

/** 切换桌面图标（activity-alias 方案）+ 同步换开屏底色。 */
class AppIconPlugin(private val activity: Activity, messenger: BinaryMessenger) {
    /**
     * Keys are what Dart sends; values are appended to the package name by component to form the
     * alias component names.
     */
    private val iconAliases = mapOf(
        "default" to "IconDefault", "controller" to "IconController",
        "qingchuang" to "IconQingchuang", "museum" to "IconMuseum",
    )
    // 地面底色 ARGB（同步开屏背景）
    private val groundColors = mapOf(
        "light" to 0xFFEEF0F4, "night" to 0xFF0F1220, "paper" to 0xFFF4EEE8,
        "ember" to 0xFF1A1411, "hall" to 0xFF09070F)
    /**
     * Preference file "app_icon" holds the "pending" icon key and the "ground" colour key.
     */
    private val prefs by lazy { activity.getSharedPreferences("app_icon", Context.MODE_PRIVATE) }

    init {
        // 开屏底色跟当前图标（有待切的以待切为准）
        applySplashTheme(currentPending() ?: currentEnabled())
        MethodChannel(messenger, "bravitor/app_icon").setMethodCallHandler { call, result ->
            when (call.method) {
                "set" -> {
                    val key = call.argument<String>("icon") ?: "default"
                    // Unknown keys are rejected before prefs are touched, so a pending value
                    // stored here always exists in iconAliases and getValue in switchIcon will
                    // find it.
                    if (!iconAliases.containsKey(key)) { result.error("bad", key, null); return@setMethodCallHandler }
                    val ed = prefs.edit()
                    // Choosing the icon that is already enabled clears any pending one. For
                    // example, with "museum" enabled, set("museum") removes "pending" and
                    // scheduleIconCheck then does nothing.
                    if (key == currentEnabled()) ed.remove("pending") else ed.putString("pending", key)
                    ed.apply()
                    // 开屏主题立即切换；真正换图标延后到 scheduleIconCheck
                    applySplashTheme(key)
                    result.success(true)
                }
                "current" -> result.success(currentPending() ?: currentEnabled())
                "ground" -> {
                    // 记地面底色并立即刷新开屏
                    prefs.edit().putString("ground", call.argument<String>("ground") ?: "light").apply()
                    applySplashTheme(currentPending() ?: currentEnabled())
                    result.success(true)
                }
                else -> result.notImplemented()
            }
        }
    }

    private fun component(name: String) = ComponentName(activity, "${activity.packageName}.$name")

    /**
     * mapOf keeps insertion order, so the first enabled alias in declaration order wins; with none
     * enabled the result is "default".
     */
    private fun currentEnabled(): String = iconAliases.entries.firstOrNull { isEnabled(it.value) }?.key ?: "default"

    private fun isEnabled(name: String): Boolean = when (activity.packageManager.getComponentEnabledSetting(component(name))) {
        PackageManager.COMPONENT_ENABLED_STATE_ENABLED -> true
        // DEFAULT means the manifest's own state, and only IconDefault counts as enabled in that
        // case.
        PackageManager.COMPONENT_ENABLED_STATE_DEFAULT -> name == "IconDefault"   // manifest 默认启用
        else -> false
    }

    private fun currentGround(): String = prefs.getString("ground", "light") ?: "light"
    private fun currentPending(): String? = prefs.getString("pending", null)

    /** 主进程是否可见（可见时不切图标） */
    private fun inForeground(): Boolean {
        val am = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        @Suppress("DEPRECATION")
        return am.runningAppProcesses?.any {
            it.processName == activity.packageName &&
            it.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE
        } ?: false
    }

    /** 播放进程 :player 是否在跑；在跑时暂不切图标。 */
    private fun playerProcessRunning(): Boolean {
        val am = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        @Suppress("DEPRECATION")
        return am.runningAppProcesses?.any {
            it.processName == "${activity.packageName}:player"
        } ?: false
    }

    /** 启用目标 alias，停用其余 alias（均不杀进程）。 */
    private fun switchIcon(key: String) {
        val pm = activity.packageManager
        // The target is enabled before the others are disabled, so at no point are all aliases
        // disabled.
        pm.setComponentEnabledSetting(component(iconAliases.getValue(key)),
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP)
        for ((k, alias) in iconAliases) {
            if (k != key) pm.setComponentEnabledSetting(component(alias),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP)
        }
    }

    /** 开屏底色 = 当前地面；window 背景设为地面色，SDK 33+ 另按图标与地面选 Splash 主题。 */
    private fun applySplashTheme(key: String) {
        // An unknown ground falls back to the light colour. toInt keeps the ARGB bits of the Long,
        // so 0xFF0F1220 becomes a negative Int.
        runCatching { activity.window.setBackgroundDrawable(ColorDrawable((groundColors[currentGround()] ?: 0xFFEEF0F4).toInt())) }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        // For example, key "museum" with ground "night" gives the style name "SplashMuseumNight".
        val suffix = (if (key == "default") "Default" else key.replaceFirstChar { it.uppercase() }) + currentGround().replaceFirstChar { it.uppercase() }
        // getIdentifier returns 0 when no such style exists, and the splash theme is then left
        // unchanged.
        val id = activity.resources.getIdentifier("Splash$suffix", "style", activity.packageName)
        if (id != 0) runCatching { activity.splashScreen.setSplashScreenTheme(id) }
    }

    /** 若有待切图标，1.5 秒后尝试切换。 */
    fun scheduleIconCheck() {
        if (currentPending() == null) return
        Handler(Looper.getMainLooper()).postDelayed({ applyPendingIcon() }, 1500)
    }

    private fun applyPendingIcon() {
        val pending = currentPending() ?: return
        if (pending == currentEnabled()) { prefs.edit().remove("pending").apply(); return }
        // Returning here keeps "pending", so a later scheduleIconCheck retries.
        if (playerProcessRunning() || inForeground()) return   // 播放进程在跑或主进程可见 → 不动
        try {
            switchIcon(pending)
            prefs.edit().remove("pending").apply()
        } catch (e: Exception) {
            Log.e("Bravitor", "app icon $pending: $e")
        }
    }
}
