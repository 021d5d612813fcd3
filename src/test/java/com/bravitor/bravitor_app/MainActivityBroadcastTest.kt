/*
 * Sends the broadcasts that the player process and the system would send, plus the intents a test
 * harness would deliver, then checks what MainActivity does with them. fromPlayer prefixes the
 * action with the package name, limits the broadcast to this app and idles the main looper so the
 * receiver runs before the assertions. Player restarts are posted to the main looper. The tests
 * therefore advance it with later and read the next started activity from the rig.
 */
package com.bravitor.bravitor_app

import android.app.ActivityManager
import android.content.Intent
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
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowLooper
import java.time.Duration

/** What the player (another process) and the system tell the launcher by broadcast, and e2e intents. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class MainActivityBroadcastTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var rig: LauncherRig

    @Before fun start() { rig = LauncherRig() }
    @After fun close() = rig.close()

    private fun fromPlayer(action: String, intent: Intent = Intent()) {
        // Copying the given intent keeps its extras while the action and package are set.
        app.sendBroadcast(Intent(intent).setAction("com.bravitor.bravitor_app.$action").setPackage(app.packageName))
        rig.idle()
    }

    /**
     * Advances the looper clock by ms and runs every task due by then, which releases delayed
     * restarts.
     */
    private fun later(ms: Long) = ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS)

    @Test fun gameOpenFollowsThePlayerUntilItReportsTheEnd() {
        // An end report before any game leaves the state false and is still forwarded to Dart.
        fromPlayer("PLAYER_ENDED")
        assertEquals(false, rig.device("gameOpen"))
        rig.call("bravitor/player", "play", mapOf("rom" to "/roms/a.gba"))
        assertEquals(true, rig.device("gameOpen"))
        fromPlayer("PLAYER_KEPT")
        assertEquals(true, rig.device("gameOpen"))
        fromPlayer("PLAYER_ENDED")
        assertEquals(false, rig.device("gameOpen"))
        // Every player report is passed on in order, with no arguments.
        assertEquals(listOf("ended" to null, "kept" to null, "ended" to null), rig.sent("bravitor/player_events"))
    }

    @Test fun playerSwapIsSavedForTheGameAndItsPlatform() {
        fromPlayer("PLAYER_SWAP", Intent().putExtra("rom", "/roms/a.nds").putExtra("platformCode", "NDS").putExtra("swap", true))
        // The swap was saved from a.nds, yet asking for b.nds on the same platform finds it, so
        // the platform setting also applies to other games.
        assertEquals(true, (rig.call("bravitor/player", "screens", mapOf("platform" to "NDS", "rom" to "/roms/b.nds"))
            .value as Map<*, *>)["swap"])
    }

    @Test fun playerMoveSavesTheOtherScreenAndRestartsThePlayerThereOnceTheOldOneIsGone() {
        val lower = ShadowDisplayManager.addDisplay("w800dp-h480dp")
        val am = shadowOf(app.getSystemService(ActivityManager::class.java))
        // A process named package plus :player counts as the old player still running, which holds
        // the restart back.
        am.setProcesses(listOf(ActivityManager.RunningAppProcessInfo(app.packageName + ":player", 2, null)))
        fromPlayer("PLAYER_MOVE", Intent().putExtra("rom", "/roms/a.gba").putExtra("platformCode", "GBA")
            .putExtra("title", "A").putExtra("other", true).putExtra("restartFresh", true))
        // With other set, the saved screen for the game becomes the lower one.
        assertEquals("lower", (rig.call("bravitor/player", "screens", mapOf("platform" to "GBA", "rom" to "/roms/a.gba"))
            .value as Map<*, *>)["game"])
        later(1000)
        // Even after a second the restart waits while the player process is listed.
        assertNull(rig.nextStarted())
        am.setProcesses(emptyList())
        later(100)
        // Once the process is gone, the next check starts the player within 100 ms on the added
        // display's id. The intent carries the title, and restartFresh arrives as fresh.
        val (intent, display) = rig.nextStarted()!!
        assertEquals(PlayerActivity::class.java.name, intent.component!!.className)
        assertEquals(lower, display)
        assertEquals("A", intent.getStringExtra("title"))
        assertTrue(intent.getBooleanExtra("fresh", false))
    }

    @Test fun playerMoveGivesUpWaitingAfterFourSeconds() {
        shadowOf(app.getSystemService(ActivityManager::class.java))
            .setProcesses(listOf(ActivityManager.RunningAppProcessInfo(app.packageName + ":player", 2, null)))
        fromPlayer("PLAYER_MOVE", Intent().putExtra("rom", "/roms/a.gba"))
        later(500)
        assertNull(rig.nextStarted())
        // The four seconds are wall-clock time.
        Thread.sleep(4000)
        // The deadline is measured against real time, so the looper run after sleeping finds it
        // passed and starts the player anyway.
        later(100)
        assertEquals("/roms/a.gba", rig.nextStarted()!!.first.getStringExtra("rom"))
    }

    @Test fun playerReplaceRestartsWithTheSameExtras() {
        fromPlayer("PLAYER_REPLACE", Intent().putExtra("rom", "/roms/a.gba").putExtra("core", "/cores/x.so")
            .putExtra("fresh", true))
        later(200)
        val intent = rig.nextStarted()!!.first
        assertEquals(PlayerActivity::class.java.name, intent.component!!.className)
        assertEquals("/cores/x.so", intent.getStringExtra("core"))
        assertTrue(intent.getBooleanExtra("fresh", false))
        // A default of true is given, so false here means the restart intent sets other to false.
        assertFalse(intent.getBooleanExtra("other", true))
    }

    @Test fun chargerEventsReachDart() {
        app.sendBroadcast(Intent(Intent.ACTION_POWER_CONNECTED))
        app.sendBroadcast(Intent(Intent.ACTION_POWER_DISCONNECTED))
        rig.idle()
        // Each charger broadcast becomes one power call, in the order sent.
        assertEquals(listOf("power" to mapOf("charging" to true), "power" to mapOf("charging" to false)),
            rig.sent("bravitor/device"))
    }

    @Test fun e2eExtrasOfANewIntentReachDart() {
        rig.controller.newIntent(Intent().putExtra("e2e_play", "/roms/a.gba").putExtra("e2e_sync", true)
            .putExtra("e2e_do", "openSettings"))
        // Each e2e extra becomes a call: play carries its path, sync carries nothing, and the
        // value of e2e_do is used as the method name.
        assertEquals(listOf("play" to "/roms/a.gba", "sync" to null, "openSettings" to null), rig.sent("bravitor/e2e"))
    }
}
