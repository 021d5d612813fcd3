/*
 * Drives the screens channel from the companion engine behind the playing screen. It checks the
 * embedded web view, closing the playing screen, opening apps there, player commands sent as
 * broadcasts, the clock and app-list replies, and messages relayed to the launcher's engine.
 * startPlaying sets every test up the same way. It adds a second screen, launches MainActivity and
 * sends play from the launcher's engine. It then builds PlayingScreen from the started intent and
 * takes the play engine from the launcher's second-screen manager. Tests that leave the playing
 * screen up take it through pause, stop and destroy at the end.
 */
package app.bios

import android.app.ActivityManager
import android.content.Intent
import android.os.SystemClock
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import app.bios.SecondScreenTestKit.addSecondScreen
import app.bios.SecondScreenTestKit.bringUpPlaying
import app.bios.SecondScreenTestKit.call
import app.bios.SecondScreenTestKit.first
import app.bios.SecondScreenTestKit.installApp
import app.bios.SecondScreenTestKit.launch
import app.bios.SecondScreenTestKit.nextStart
import com.bravitor.bravitor_app.MainActivity
import com.bravitor.bravitor_app.PlayingScreen
import io.flutter.embedding.engine.dart.DartExecutor
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** bravitor/screens as the companion engine (second screen and playing screen) calls it. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class SecondScreenCompanionTest {
    private val screens = "bravitor/screens"
    /**
     * -1 until startPlaying stores the added screen's id.
     */
    private var second = -1
    /**
     * Kept so tests can pause and resume the launcher itself.
     */
    private lateinit var controller: ActivityController<MainActivity>
    private val main get() = controller.get()
    private lateinit var playing: ActivityController<PlayingScreen>
    /**
     * The play engine's executor; calls on it act as the companion Dart code would.
     */
    private lateinit var companion: DartExecutor

    /** The launcher with a playing screen up; [away] puts it on the launcher's own screen. */
    private fun startPlaying(away: Boolean = false) {
        second = addSecondScreen()
        controller = launch()
        // callFromDart does not wait: the play reply stays pending until PlayingScreen is up, and
        // bringUpPlaying builds it from the intent that play started.
        main.flutterEngine!!.dartExecutor.callFromDart(screens, "play", mapOf("app" to true, "away" to away))
        playing = bringUpPlaying(main)
        // The play engine belongs to the launcher's second-screen manager, which must exist here,
        // or the !! fails.
        companion = main.secondScreen!!.playEngine!!.dartExecutor
    }

    /**
     * Counts every playEnded message sent to the launcher's engine, so a test sees both whether
     * and how often play was ended.
     */
    private fun playEnded() = main.flutterEngine!!.dartExecutor.toDart
        .count { it.channel == screens && it.arguments == mapOf("action" to "playEnded") }

    @Test
    fun webViewFollowsTheCalls() {
        startPlaying()
        val web = playing.get().window.decorView.first(WebView::class.java)!!
        // The web view stays hidden until a web call places it.
        assertEquals(View.GONE, web.visibility)
        // Position and size arrive as Int, Double and Long; the expected layout shows top 20.9
        // truncated to 20 and the Long width taken as 300.
        companion.call(screens, "web", mapOf("url" to "file:///android_asset/x.html",
            "left" to 10, "top" to 20.9, "width" to 300L, "height" to 200))
        assertEquals(View.VISIBLE, web.visibility)
        assertEquals("file:///android_asset/x.html", shadowOf(web).lastLoadedUrl)
        val place = web.layoutParams as FrameLayout.LayoutParams
        assertEquals(listOf(10, 20, 300, 200), listOf(place.leftMargin, place.topMargin, place.width, place.height))
        // canGoBack is made true so that webBack actually calls goBack.
        shadowOf(web).setCanGoBack(true)
        companion.call(screens, "webBack")
        companion.call(screens, "webReload")
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertEquals(1, shadowOf(web).reloadInvocations)
        companion.call(screens, "webHide")
        assertEquals(View.GONE, web.visibility)

        // With the playing screen on the second screen, closePlaying destroys the web view and
        // finishes PlayingScreen but does not send the launcher's task back.
        companion.call(screens, "closePlaying")
        assertTrue(shadowOf(web).wasDestroyCalled())
        assertTrue(playing.get().isFinishing)
        assertFalse(shadowOf(main).isTaskMovedToBack)
        playing.pause().stop().destroy()
        // Closing through the companion does not count as the end of play.
        assertEquals(0, playEnded())
    }

    @Test
    fun closePlayingOnTheLauncherScreenSendsTheTaskBack() {
        // away puts the playing screen on the launcher's screen, so closing it must move the
        // launcher's task to the back.
        startPlaying(away = true)
        companion.call(screens, "closePlaying")
        playing.pause().stop().destroy()
        assertTrue(shadowOf(main).isTaskMovedToBack)
        val am = shadowOf(main.getSystemService(ActivityManager::class.java))
        // Coming back while the player still runs is not the end of the game...
        am.setProcesses(listOf(ActivityManager.RunningAppProcessInfo("${main.packageName}:player", 2, null)))
        // A pause followed by a resume triggers the check on coming back.
        controller.pause().resume()
        assertEquals(0, playEnded())
        // ...once it has gone, it is.
        am.setProcesses(emptyList())
        controller.pause().resume()
        assertEquals(1, playEnded())
    }

    @Test
    fun openAppGoesToThePlayingScreen() {
        installApp("org.example.tool")
        startPlaying()
        assertEquals(true, companion.call(screens, "openApp", mapOf("package" to "org.example.tool")).value)
        val (launch, display) = nextStart(main)
        assertEquals("org.example.tool", launch.component!!.packageName)
        // The app is started as a new task, and on the second screen's id.
        assertTrue(launch.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertEquals(second, display)
        // Opening an app from the playing screen also broadcasts a player command with do "away".
        val told = shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.last()
        assertEquals("com.bravitor.bravitor_app.PLAYER_COMMAND", told.action)
        assertEquals("away", told.getStringExtra("do"))

        assertEquals(false, companion.call(screens, "openApp", mapOf("package" to "org.example.none")).value)
        // No package argument at all is also answered with false.
        assertEquals(false, companion.call(screens, "openApp").value)
        playing.pause().stop().destroy()
    }

    @Test
    fun playerCommandIsBroadcast() {
        startPlaying()
        // The arguments become intent extras; slot arrives as an int extra.
        companion.call(screens, "player", mapOf("do" to "save", "slot" to 3))
        val told = shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.last()
        assertEquals("com.bravitor.bravitor_app.PLAYER_COMMAND", told.action)
        // The broadcast is limited to the app's own package.
        assertEquals(main.packageName, told.`package`)
        assertEquals("save", told.getStringExtra("do"))
        assertEquals(3, told.getIntExtra("slot", -1))
        playing.pause().stop().destroy()
    }

    @Test
    fun clocksAppsAndMessages() {
        installApp("org.example.zeta")
        installApp("org.example.alpha")
        startPlaying()
        // Robolectric shadows SystemClock, so this moves the clock 3 s forward and the clock
        // replies below are not zero.
        SystemClock.sleep(3_000)
        // Neither the tracker nor the clock moves between the reply and the read, so both values
        // must match exactly.
        assertEquals(ScreenStateTracker.getElapsedTime(), companion.call(screens, "screenOffMs").value)
        assertEquals(SystemClock.uptimeMillis(), companion.call(screens, "uptimeMs").value)

        @Suppress("UNCHECKED_CAST")
        val apps = companion.call(screens, "apps").value as List<Map<String, Any>>
        // Installed as zeta then alpha; the reply is sorted.
        assertEquals(listOf("org.example.alpha", "org.example.zeta"), apps.map { it["package"] })
        assertArrayEquals(byteArrayOf(0x89.toByte(), 'P'.code.toByte()), (apps[0]["icon"] as ByteArray).copyOf(2))

        // send is relayed to the launcher's engine as a message call with the same map.
        companion.call(screens, "send", mapOf("score" to 9))
        assertTrue(DartExecutor.Message(screens, "message", mapOf("score" to 9)) in main.flutterEngine!!.dartExecutor.toDart)
        // Only the screen-layout calls of bravitor/player reach the launcher's player channel.
        assertEquals("success", companion.call("bravitor/player", "screens", mapOf("rom" to "a")).kind)
        // Other player-channel methods are answered as not implemented.
        assertEquals("notImplemented", companion.call("bravitor/player", "play").kind)
        playing.pause().stop().destroy()
    }
}
