/*
 * Covers the screens channel as the launcher's own engine uses it, together with the lifecycle
 * handling in MainActivity around a second display. It reports the display and shows and hides a
 * presentation with its companion engine. It relays messages and keeps the background colour. It
 * starts PlayingScreen on play and answers only once that screen is up or a timeout passes. It
 * ends play on a stop call, a self-close, a resume, a broadcast or a move, and relaunches the
 * launcher on display 0 when it was started elsewhere. Activities built in a test are taken
 * through pause, stop and destroy before it ends.
 */
package app.bios

import android.app.ActivityOptions
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import app.bios.SecondScreenTestKit.addSecondScreen
import app.bios.SecondScreenTestKit.bringUpPlaying
import app.bios.SecondScreenTestKit.call
import app.bios.SecondScreenTestKit.flutterView
import app.bios.SecondScreenTestKit.idle
import app.bios.SecondScreenTestKit.installApp
import app.bios.SecondScreenTestKit.launch
import app.bios.SecondScreenTestKit.nextStart
import app.bios.SecondScreenTestKit.shownPresentation
import com.bravitor.bravitor_app.GameBackdrop
import com.bravitor.bravitor_app.LauncherRig
import com.bravitor.bravitor_app.MainActivity
import com.bravitor.bravitor_app.PlayerActivity
import com.bravitor.bravitor_app.PlayingScreen
import io.flutter.embedding.engine.dart.DartExecutor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** bravitor/screens on the app engine, and the pause, resume and end of play MainActivity drives. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class SecondScreenManagerTest {
    private val screens = "bravitor/screens"
    /**
     * Counts the playEnded messages this engine has been sent.
     */
    private fun DartExecutor.playEnded() = toDart.count { it.channel == screens && it.arguments == mapOf("action" to "playEnded") }

    @Test
    fun availableShowHide() {
        val main = launch().get()
        val dart = main.flutterEngine!!.dartExecutor
        // With no second display, available replies null.
        assertNull(dart.call(screens, "available").value)

        val id = addSecondScreen()
        // The size matches the qualifier addSecondScreen gives the display; onSecond is false
        // because the launcher itself runs on display 0.
        assertEquals(mapOf("width" to 480, "height" to 320, "name" to "Built-in screen", "onSecond" to false),
            dart.call(screens, "available").value)

        // show answers true and puts a presentation on the added display.
        assertEquals(true, dart.call(screens, "show").value)
        val shown = shownPresentation()!!
        assertEquals(id, shown.display.displayId)
        val companion = shown.window!!.decorView.flutterView()!!.attachedFlutterEngine!!
        // The companion engine runs the companionMain entrypoint, not the app's main.
        assertEquals("companionMain", companion.dartExecutor.entrypoint!!.dartEntrypointFunctionName)
        // It is told it is resumed while shown.
        assertEquals("AppLifecycleState.resumed", companion.lifecycleChannel.state)

        dart.call(screens, "hide")
        assertFalse(shown.isShowing)
        // hide detaches the engine from the view and reports paused, yet the same engine object is
        // still checked, so it is kept rather than thrown away.
        assertNull(shown.window!!.decorView.flutterView()!!.attachedFlutterEngine)
        assertEquals("AppLifecycleState.paused", companion.lifecycleChannel.state)
    }

    @Test
    fun sendForwardsAndKeepsTheGround() {
        addSecondScreen()
        val main = launch().get()
        val dart = main.flutterEngine!!.dartExecutor
        dart.call(screens, "show")
        val companion = shownPresentation()!!.window!!.decorView.flutterView()!!.attachedFlutterEngine!!
        // The colour literal is wider than Int; toInt keeps its bits as a negative Int, the form
        // Android colour ints take.
        val message = mapOf("ground" to 0xFF203040.toInt(), "page" to "home")

        // send succeeds and the same map reaches the companion engine as a message call.
        assertEquals("success", dart.call(screens, "send", message).kind)
        assertTrue(DartExecutor.Message(screens, "message", message) in companion.dartExecutor.toDart)
        // The ground entry also becomes the presentation window's background colour.
        assertEquals(0xFF203040.toInt(), (shownPresentation()!!.window!!.decorView.background as ColorDrawable).color)
        // Kept for the next time the screen is made.
        val prefs = main.getSharedPreferences("bravitor_second_screen", 0)
        assertEquals(0xFF203040.toInt(), prefs.getInt("second_ground", 0))
    }

    @Test
    fun playIsAnsweredOnceThePlayingScreenIsUp() {
        val id = addSecondScreen()
        val main = launch().get()
        val dart = main.flutterEngine!!.dartExecutor
        // callFromDart keeps the reply pending, so it can be checked before PlayingScreen exists.
        val reply = dart.callFromDart(screens, "play", mapOf("app" to true))
        idle()
        // Even after idling, play is not answered while PlayingScreen has not been built.
        assertFalse(reply.done)
        val (started, display) = nextStart(main)
        assertEquals(PlayingScreen::class.java.name, started.component!!.className)
        assertEquals(id, display)

        // Building PlayingScreen from the started intent is what completes the pending reply with
        // true.
        val playing = Robolectric.buildActivity(PlayingScreen::class.java, started).setup()
        assertEquals(true, reply.value)
        // PlayingScreen shows the play engine the manager holds, not a new one.
        assertSame(main.secondScreen!!.playEngine,
            playing.get().window.decorView.flutterView()!!.attachedFlutterEngine)
        playing.pause().stop().destroy()
    }

    @Test
    fun playRefusedOrUnanswered() {
        val main = launch().get()
        val dart = main.flutterEngine!!.dartExecutor
        // No second screen.
        assertEquals(false, dart.call(screens, "play", mapOf("app" to true)).value)
        addSecondScreen()
        // Neither shown nor an app.
        assertEquals(false, dart.call(screens, "play", mapOf("app" to "yes")).value)
        // The screen never comes up: answered after 1.5 s all the same.
        val reply = dart.callFromDart(screens, "play", mapOf("app" to true))
        // With the playing screen never built, 1.5 s on the main looper is enough for the reply to
        // arrive as false.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_500))
        assertEquals(false, reply.value)
    }

    @Test
    fun stopPlayingClosesTheScreenQuietly() {
        addSecondScreen()
        val main = launch().get()
        val dart = main.flutterEngine!!.dartExecutor
        dart.call(screens, "show")
        // Starting play closes the shown presentation.
        dart.callFromDart(screens, "play", mapOf("away" to false))
        assertNull(shownPresentation())
        val playing = bringUpPlaying(main)

        // stopPlaying finishes PlayingScreen itself.
        dart.call(screens, "stopPlaying")
        assertTrue(playing.get().isFinishing)
        playing.pause().stop().destroy()
        // Closed by the manager: nothing told to the phone, and the second screen is back.
        assertEquals(0, dart.playEnded())
        assertNotNull(shownPresentation())
        // The play engine is released once play stops.
        assertNull(main.secondScreen!!.playEngine)
    }

    @Test
    fun playingScreenClosedByItselfEndsThePlay() {
        addSecondScreen()
        val main = launch().get()
        val dart = main.flutterEngine!!.dartExecutor
        dart.call(screens, "show")
        // play with no arguments still starts PlayingScreen.
        dart.callFromDart(screens, "play")
        val playing = bringUpPlaying(main)
        // PlayingScreen finishing on its own, with no stop call, is what ends the play here.
        playing.get().finish()
        playing.pause().stop().destroy()
        // Runs the work posted when PlayingScreen is destroyed.
        idle()
        assertEquals(1, dart.playEnded())
        assertNull(main.secondScreen!!.playEngine)
        // The second screen's presentation comes back after play ends.
        assertNotNull(shownPresentation())
    }

    @Test
    fun gameOnTheSecondScreenHidesItUntilTheLauncherIsOnTopAgain() {
        installApp("org.example.notes")
        addSecondScreen()
        val controller = launch()
        val dart = controller.get().flutterEngine!!.dartExecutor
        dart.call(screens, "show")
        // Through the home channel the app is given the lower screen and then opened there.
        dart.call("bravitor/home", "setAppScreen", mapOf("package" to "org.example.notes", "value" to "lower"))
        dart.call("bravitor/home", "open", mapOf("package" to "org.example.notes"))
        // A game on the second screen takes the presentation away.
        assertNull(shownPresentation())
        val backdrop = Robolectric.buildActivity(GameBackdrop::class.java).setup()
        // When the launcher reports it is on top again, the backdrop is finished and the
        // presentation returns.
        controller.topActivityResumed(true)
        assertTrue(backdrop.get().isFinishing)
        assertNotNull(shownPresentation())
        backdrop.pause().stop().destroy()
    }

    @Test
    fun refocusGivesTheFlutterViewFocus() {
        val main = launch().get()
        // A real FlutterView takes focus; something else has it now.
        val view = main.window.decorView.flutterView()!!.apply { isFocusable = true; isFocusableInTouchMode = true }
        val other = View(main).apply { isFocusable = true; isFocusableInTouchMode = true }
        main.findViewById<ViewGroup>(android.R.id.content)!!.addView(other)
        other.requestFocus()
        assertFalse(view.hasFocus())
        // refocus must move focus back to the FlutterView from the other view.
        main.flutterEngine!!.dartExecutor.call(screens, "refocus")
        assertTrue(view.hasFocus())
    }

    @Test
    fun pauseClosesTheSecondScreenUnlessResumedSoon() {
        addSecondScreen()
        val controller = launch()
        val dart = controller.get().flutterEngine!!.dartExecutor
        dart.call(screens, "show")
        val first = shownPresentation()!!
        // After a pause, a resume within 200 ms keeps the very same presentation.
        controller.pause()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        controller.resume()
        assertSame(first, shownPresentation())

        controller.pause()
        // A pause held for 400 ms closes it, so the close delay lies between 200 and 400 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertNull(shownPresentation())
        controller.resume()
        // Resuming after that shows a new presentation.
        assertNotNull(shownPresentation())
    }

    @Test
    fun comingBackWithoutTheGameEndsThePlay() {
        addSecondScreen()
        val controller = launch()
        val main = controller.get()
        val dart = main.flutterEngine!!.dartExecutor
        dart.callFromDart(screens, "play", mapOf("app" to true))
        val playing = bringUpPlaying(main)
        // Coming back to the launcher while the player is not running ends play once and finishes
        // PlayingScreen.
        controller.pause()
        controller.resume()
        assertEquals(1, dart.playEnded())
        assertTrue(playing.get().isFinishing)
        playing.pause().stop().destroy()
        // Destroying PlayingScreen afterwards does not send a second playEnded.
        assertEquals(1, dart.playEnded())
    }

    @Test
    fun playerEndedBroadcastEndsThePlay() {
        addSecondScreen()
        val main = launch().get()
        val dart = main.flutterEngine!!.dartExecutor
        dart.callFromDart(screens, "play", mapOf("app" to true))
        val playing = bringUpPlaying(main)
        // The ended broadcast is limited to the app's own package; idle lets the receiver run.
        main.sendBroadcast(Intent("com.bravitor.bravitor_app.PLAYER_ENDED").setPackage(main.packageName))
        idle()
        assertEquals(1, dart.playEnded())
        assertTrue(playing.get().isFinishing)
        playing.pause().stop().destroy()
    }

    @Test
    fun playerMoveTakesThePlayingScreenAcrossAndKeepsThePlay() {
        addSecondScreen()
        val controller = launch()
        val main = controller.get()
        val dart = main.flutterEngine!!.dartExecutor
        dart.callFromDart(screens, "play", mapOf("app" to true))
        val old = bringUpPlaying(main)
        // The game moves to the lower screen, where the playing screen is: that goes to the launcher's.
        main.sendBroadcast(Intent("com.bravitor.bravitor_app.PLAYER_MOVE").setPackage(main.packageName)
            .putExtra("rom", "/roms/a.gba").putExtra("platformCode", "GBA").putExtra("other", true))
        idle()
        assertTrue(old.get().isFinishing)
        val (moved, display) = nextStart(main)
        assertEquals(0, display)
        val fresh = Robolectric.buildActivity(PlayingScreen::class.java, moved).setup()
        old.pause().stop().destroy()
        // The player restarts 120 ms later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        // The next start after the moved PlayingScreen is the player itself.
        assertEquals(PlayerActivity::class.java.name, nextStart(main).first.component!!.className)
        controller.pause()
        controller.resume()
        // A resume after the move does not end the play, because the move keeps it.
        assertEquals(0, dart.playEnded())
        // The instance now points at the new PlayingScreen, not the finished one.
        assertSame(fresh.get(), PlayingScreen.instance)
        fresh.get().finish()
        fresh.pause().stop().destroy()
    }

    @Test
    fun launcherOpenedAloneOnAnotherScreenMovesToTheMainOne() {
        val id = addSecondScreen()
        // The previous launcher is finished first, or the new one would hand over to it and quit.
        launch().get().finish()
        val main = LauncherRig.withActivityContexts {
            Robolectric.buildActivity(MainActivity::class.java, null, ActivityOptions.makeBasic().setLaunchDisplayId(id).toBundle()).setup()
        }.get()
        assertEquals(id, main.display!!.displayId)
        val (again, display) = nextStart(main)
        // Started on the second display, the launcher starts itself again on display 0 and
        // finishes itself.
        assertEquals(MainActivity::class.java.name to 0, again.component!!.className to display)
        assertTrue(main.isFinishing)
        // The one started on the main screen stays.
        val moved = LauncherRig.withActivityContexts { Robolectric.buildActivity(MainActivity::class.java, again).setup() }.get()
        // The copy started on display 0 does not hand over again.
        assertFalse(moved.isFinishing)
        moved.finish()
    }
}
