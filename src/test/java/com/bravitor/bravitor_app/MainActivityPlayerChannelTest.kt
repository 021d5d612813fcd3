/*
 * Exercises the "bravitor/player" channel through LauncherRig. play builds and starts the
 * PlayerActivity intent. setScreen, setPlatformScreen, setSwap, screens, screenChoices and
 * resetScreens save and report screen and swap choices, both per game and per platform. Choices
 * saved early in a test are read by later play or screens calls, so the order of calls matters.
 * The second value from rig.nextStarted() is the display a start went to, and the tests expect -1
 * when it stays on the current one.
 */
package com.bravitor.bravitor_app

import android.content.Context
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDisplayManager

/** "bravitor/player": starting the player and the saved screen choices it starts on. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class MainActivityPlayerChannelTest {
    private lateinit var rig: LauncherRig

    @Before fun start() { rig = LauncherRig() }
    @After fun close() = rig.close()

    /**
     * Sends one player method and returns its reply. args stay null for methods that take none,
     * such as screenChoices and resetScreens.
     */
    private fun player(method: String, args: Map<String, Any?>? = null) = rig.call("bravitor/player", method, args)

    /**
     * The swap saved for this game comes back as the swap extra, and the device's swapAB setting
     * comes back as menuSwap. museum was never sent and reads false.
     */
    @Test fun playStartsThePlayerWithEveryArgument() {
        player("setSwap", mapOf("platform" to "GBA", "rom" to "/roms/a.gba", "value" to true))
        rig.device("swapAB", mapOf("on" to true))
        val reply = player("play", mapOf("core" to "/cores/mgba.so", "rom" to "/roms/a.gba", "title" to "A",
            "platform" to "Game Boy Advance", "platformCode" to "GBA", "saves" to "/saves", "system" to "/bios",
            "fresh" to true, "discs" to listOf("d1", "d2"), "load" to "/saves/a.state"))
        assertEquals("success", reply.kind)
        val (intent, display) = rig.nextStarted()!!
        assertEquals(PlayerActivity::class.java.name, intent.component!!.className)
        assertEquals("/cores/mgba.so", intent.getStringExtra("core"))
        assertEquals("/roms/a.gba", intent.getStringExtra("rom"))
        assertEquals("GBA", intent.getStringExtra("platformCode"))
        assertTrue(intent.getBooleanExtra("fresh", false))
        assertFalse(intent.getBooleanExtra("museum", true))
        assertEquals(listOf("d1", "d2"), intent.getStringArrayExtra("discs")!!.toList())
        assertEquals("/saves/a.state", intent.getStringExtra("load"))
        // The saved swap and the A/B swap go along; one screen only, so it starts here.
        assertTrue(intent.getBooleanExtra("swap", false))
        assertTrue(intent.getBooleanExtra("menuSwap", false))
        assertFalse(intent.getBooleanExtra("other", true))
        assertEquals(-1, display)
    }

    @Test fun playGoesToTheChosenScreen() {
        // With a second display added and "lower" chosen for this game, the start carries other =
        // true and goes to that display's id.
        val lower = ShadowDisplayManager.addDisplay("w800dp-h480dp")
        player("setScreen", mapOf("platform" to "GBA", "rom" to "/roms/a.gba", "value" to "lower"))
        player("play", mapOf("rom" to "/roms/a.gba", "platformCode" to "GBA"))
        val (intent, display) = rig.nextStarted()!!
        assertTrue(intent.getBooleanExtra("other", false))
        assertEquals(lower, display)
        // The DS family always plays on the default display, here already.
        player("play", mapOf("rom" to "/roms/b.nds", "platform" to "NDS", "platformCode" to "NDS"))
        assertEquals(-1, rig.nextStarted()!!.second)
    }

    /**
     * A game's setScreen or setSwap also fills the platform's choice: b.gba was never set, yet it
     * reports the platform's "lower" and swap true. two is true because a second display exists.
     */
    @Test fun screensReportsTheSavedChoices() {
        ShadowDisplayManager.addDisplay("w800dp-h480dp")
        player("setScreen", mapOf("platform" to "GBA", "rom" to "/roms/a.gba", "value" to "lower"))
        player("setSwap", mapOf("platform" to "GBA", "rom" to "/roms/a.gba", "value" to true))
        assertEquals(mapOf("two" to true, "game" to "lower", "platform" to "lower", "swap" to true),
            player("screens", mapOf("platform" to "GBA", "rom" to "/roms/a.gba")).value)
        // Another game of the platform gets the platform's choice, and no game choice of its own.
        assertEquals(mapOf("two" to true, "game" to null, "platform" to "lower", "swap" to true),
            player("screens", mapOf("platform" to "GBA", "rom" to "/roms/b.gba")).value)
    }

    /**
     * A stored false is read as the game's own choice, not as an absent one.
     */
    @Test fun aGamesSwapOverridesThePlatformsEvenWhenFalse() {
        player("setSwap", mapOf("platform" to "GBA", "rom" to "/roms/a.gba", "value" to true))
        player("setSwap", mapOf("platform" to "GBA", "rom" to "/roms/b.gba", "value" to false))
        assertEquals(true, (player("screens", mapOf("platform" to "GBA", "rom" to "/roms/a.gba")).value as Map<*, *>)["swap"])
        assertEquals(false, (player("screens", mapOf("platform" to "GBA", "rom" to "/roms/b.gba")).value as Map<*, *>)["swap"])
    }

    /**
     * screenChoices lists platforms from both the new form and the legacy PS flag. games counts 2
     * for one screen choice and one swap choice on the same rom, so each stored choice counts on
     * its own. Setting PS the new way removes the legacy key, and resetScreens clears both kinds.
     */
    @Test fun setPlatformScreenReplacesTheLegacyFlagAndScreenChoicesCountsThem() {
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("player_screens", Context.MODE_PRIVATE)
        // The older boolean form means the screen opposite this one: "lower" from display 0.
        prefs.edit().putBoolean("PS", true).commit()
        assertEquals("lower", (player("screens", mapOf("platform" to "PS")).value as Map<*, *>)["platform"])
        player("setPlatformScreen", mapOf("platform" to "MD", "value" to "lower"))
        player("setScreen", mapOf("platform" to "GBA", "rom" to "/roms/a.gba", "value" to "upper"))
        player("setSwap", mapOf("platform" to "GBA", "rom" to "/roms/a.gba", "value" to true))
        assertEquals(mapOf("platforms" to mapOf("MD" to "lower", "GBA" to "upper", "PS" to "lower"), "games" to 2),
            player("screenChoices").value)
        player("setPlatformScreen", mapOf("platform" to "PS", "value" to "upper"))
        assertFalse(prefs.contains("PS"))
        player("resetScreens")
        assertEquals(mapOf("platforms" to emptyMap<String, String>(), "games" to 0), player("screenChoices").value)
        assertNull((player("screens", mapOf("platform" to "MD")).value as Map<*, *>)["platform"])
    }

    /**
     * Both channels answer an unknown method with notImplemented.
     */
    @Test fun unknownMethodsAreNotImplemented() {
        assertEquals("notImplemented", player("nothing").kind)
        assertEquals("notImplemented", rig.call("bravitor/device", "nothing").kind)
    }
}
