package app.bios

import android.app.ActivityOptions
import android.app.Presentation
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.Looper
import android.view.Display
import android.view.View
import android.view.ViewGroup
import com.bravitor.bravitor_app.LauncherRig
import com.bravitor.bravitor_app.MainActivity
import com.bravitor.bravitor_app.PlayingScreen
import io.flutter.embedding.android.FlutterView
import io.flutter.embedding.engine.dart.DartExecutor
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDisplayManager

/** What the second-screen, home and app-icon tests share: a second built-in screen, the launcher, replies. */
object SecondScreenTestKit {
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** A second built-in screen that takes presentations, as on a dual-screen handheld. */
    fun addSecondScreen(): Int {
        val id = ShadowDisplayManager.addDisplay("w480dp-h320dp", Display.TYPE_INTERNAL)
        val dm = RuntimeEnvironment.getApplication().getSystemService(DisplayManager::class.java)!!
        shadowOf(dm.getDisplay(id)).setFlags(Display.FLAG_PRESENTATION)
        return id
    }

    private var last: ActivityController<MainActivity>? = null

    /**
     * Starts the launcher with a display-bound context, as on a device. The previous test's launcher
     * is finished first, or the new one would hand over to it and quit.
     */
    fun launch(intent: Intent? = null): ActivityController<MainActivity> {
        last?.get()?.finish()
        return LauncherRig.withActivityContexts {
            Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        }.also { last = it }
    }

    fun DartExecutor.call(channel: String, method: String, args: Any? = null): DartExecutor.Reply {
        val reply = callFromDart(channel, method, args)
        repeat(300) { idle(); if (reply.done) return reply; Thread.sleep(10) }
        return reply
    }

    /** The presentation on screen, or null when none is showing. */
    fun shownPresentation(): Presentation? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } as? Presentation

    fun <T : View> View.first(kind: Class<T>): T? = if (kind.isInstance(this)) kind.cast(this)
        else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).first(kind) } }

    fun View.flutterView(): FlutterView? = first(FlutterView::class.java)

    /**
     * Installs another launchable app, marked as a game when [category] says so, with its [label] and
     * launcher [activity]. As apps installed today, it targets this SDK; it opens any file.
     */
    fun installApp(pkg: String, category: Int = ApplicationInfo.CATEGORY_UNDEFINED, label: String? = null, activity: String = "$pkg.Main") {
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply {
                packageName = pkg; this.category = category; nonLocalizedLabel = label; targetSdkVersion = Build.VERSION.SDK_INT
            }
        })
        val component = ComponentName(pkg, activity)
        pm.addActivityIfNotPresent(component)
        pm.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_LAUNCHER)
            addCategory(Intent.CATEGORY_DEFAULT)
        })
        pm.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataType("*/*")
        })
    }

    /** The latest activity started (taken off the list) and the screen it was sent to (-1: none named). */
    fun nextStart(activity: MainActivity): Pair<Intent, Int> {
        val started = shadowOf(activity).nextStartedActivityForResult
        val display = started.options?.let { ActivityOptions.fromBundle(it).launchDisplayId } ?: -1
        return started.intent to display
    }

    /** Starts PlayingScreen from the intent the manager started, as the system would. */
    fun bringUpPlaying(activity: MainActivity): ActivityController<PlayingScreen> {
        val started = nextStart(activity).first
        check(started.component?.className == PlayingScreen::class.java.name) { "started $started" }
        return Robolectric.buildActivity(PlayingScreen::class.java, started).setup()
    }
}
