/*
 * Tests the feedback, microphone and blow channels of MainActivity through a LauncherRig. Sounds
 * and vibration are checked on the shadows of SoundPool and the default vibrator. The mic test
 * answers the permission request by hand. The blow test feeds a scripted AudioRecord source and
 * counts the events sent to Dart. Work that finishes later is awaited with until, which idles the
 * main looper and fails after five seconds.
 */
package com.bravitor.bravitor_app

import android.Manifest
import android.content.pm.PackageManager
import android.media.SoundPool
import android.os.VibratorManager
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSoundPool

/** "bravitor/feedback" (sounds, vibration), "bravitor/mic" and the blow stream on "bravitor/blow". */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class MainActivityFeedbackTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var rig: LauncherRig

    @Before fun start() { rig = LauncherRig() }

    @After fun close() {
        // The scripted audio source is static, so it is cleared before the next test.
        ShadowAudioRecord.clearSource()
        rig.close()
    }

    private fun until(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!check()) {
            // Fails with the label once five wall-clock seconds are up.
            assertTrue("waited for $what", System.currentTimeMillis() < end)
            rig.idle()
            Thread.sleep(10)
        }
    }

    @Test fun loadedSoundsPlayByName() {
        rig.call("bravitor/feedback", "load", mapOf("assets" to listOf("assets/sfx/click.wav", "assets/sfx/missing.ogg")))
        // The pool is read from the activity by reflection, and its shadow's played list the same
        // way, so plays can be counted.
        val pool = MainActivity::class.java.getDeclaredField("soundPool").apply { isAccessible = true }
            .get(rig.activity) as SoundPool
        @Suppress("UNCHECKED_CAST")
        val played = ShadowSoundPool::class.java.getDeclaredField("playedSounds").apply { isAccessible = true }
            .get(shadowOf(pool)) as List<ShadowSoundPool.Playback>
        // A sound that did not load is skipped without an error.
        assertEquals("success", rig.call("bravitor/feedback", "play", mapOf("name" to "missing")).kind)
        rig.call("bravitor/feedback", "play", mapOf("name" to "click", "volume" to 0.5))
        until("the click") { played.isNotEmpty() }
        // Only the click played, once, at the volume given.
        assertEquals(1, played.size)
        assertEquals(0.5f, played[0].leftVolume)
    }

    @Test fun vibratePlaysTheWaveformOnce() {
        val vibrator = app.getSystemService(VibratorManager::class.java)!!.defaultVibrator
        rig.call("bravitor/feedback", "vibrate", mapOf("timings" to listOf(0, 40, 30, 60), "amplitudes" to listOf(0, 255, 0, 90)))
        until("the vibration") { shadowOf(vibrator).isVibrating }
        // The timings become the pattern, and -1 means it plays once without repeating.
        assertArrayEquals(longArrayOf(0, 40, 30, 60), shadowOf(vibrator).pattern)
        assertEquals(-1, shadowOf(vibrator).repeat)
        // Without amplitudes for every timing, the timings alone play (off/on).
        rig.call("bravitor/feedback", "vibrate", mapOf("timings" to listOf(0, 50, 20, 50)))
        // Polls until the new pattern replaces the old one.
        until("the pattern without amplitudes") { shadowOf(vibrator).pattern.contentEquals(longArrayOf(0, 50, 20, 50)) }
    }

    @Test fun micAsksOnceAndAnswersEveryWaitingCall() {
        assertEquals(false, rig.call("bravitor/mic", "hasPermission").value)
        // Both requests are made before any answer arrives.
        val first = rig.dart.callFromDart("bravitor/mic", "request")
        val second = rig.dart.callFromDart("bravitor/mic", "request")
        val asked = shadowOf(rig.activity).lastRequestedPermission
        // 7312 must also be the code passed back to onRequestPermissionsResult below.
        assertEquals(7312, asked.requestCode)
        assertArrayEquals(arrayOf(Manifest.permission.RECORD_AUDIO), asked.requestedPermissions)
        // Calls stay pending until the result comes.
        assertFalse(first.done)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Granting in the shadow first makes later permission checks agree with the result.
        rig.activity.onRequestPermissionsResult(7312, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(true, first.value)
        assertEquals(true, second.value)
        // With the permission held, a new request answers true.
        assertEquals(true, rig.call("bravitor/mic", "request").value)
    }

    @Test fun aBlowIsOneEventAndAKnockIsNone() {
        // Listening without the permission sends a single error to Dart.
        assertTrue(rig.dart.listen("bravitor/blow"))
        assertEquals("error", rig.sent("bravitor/blow").single().first)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // 50 ms chunks: a knock of two loud ones, quiet, then a blow of five.
        var chunk = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                // Chunks 0 and 1 are loud, 2 to 4 quiet, 5 to 9 loud, and the rest quiet.
                val loud = chunk in 0..1 || chunk in 5..9
                chunk++
                for (i in 0 until size) data[offset + i] = if (!loud) 0 else if (i % 2 == 0) 20000 else -20000
                Thread.sleep(2)
                return size
            }
        })
        rig.dart.listen("bravitor/blow")
        // Two messages means the earlier error plus one blow event.
        until("the blow") { rig.sent("bravitor/blow").size == 2 }
        // Waiting past chunk 20 gives any second event time to arrive.
        until("the quiet after it") { chunk > 20 }
        rig.dart.cancel("bravitor/blow")
        rig.idle()
        val events = rig.sent("bravitor/blow").drop(1)
        assertEquals(1, events.size)
        assertEquals("event", events[0].first)
        // The event value is the amplitude over the full 16-bit scale: 20000 / 32768 ≈ 0.61.
        assertEquals(20000 / 32768.0, events[0].second as Double, 0.001)
    }
}
