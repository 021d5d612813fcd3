/*
 * Drives the folder picker, the core picker and the accessibility bridge of MainActivity through a
 * LauncherRig, with a fresh activity for each test. Picker tests call a channel method as Dart
 * would and check that the activity started the matching system picker. They then answer that
 * picker with a result and poll the main looper until the channel reply arrives. The accessibility
 * test changes the shadow AccessibilityManager and reads what the Flutter renderer was told.
 */
package com.bravitor.bravitor_app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import android.view.accessibility.AccessibilityManager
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
import java.io.File

/** The folder picker, the core picker and the accessibility state, as MainActivity wires them. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class LauncherPluginsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var rig: LauncherRig

    @Before fun start() { rig = LauncherRig() }
    /**
     * Closing tears the activity down so the next test's rig starts clean.
     */
    @After fun close() = rig.close()

    /** Calls "pick" on [channel] and answers the picker it opens with [result] and [data]. */
    private fun pick(channel: String, action: String, result: Int, data: Intent?): Any? {
        val reply = rig.dart.callFromDart(channel, "pick")
        // The reply cannot come before the picker answers, so the started activity is read right
        // after the call; its action shows which picker opened.
        val picker = shadowOf(rig.activity).nextStartedActivityForResult
        assertEquals(action, picker.intent.action)
        shadowOf(rig.activity).receiveResult(picker.intent, result, data)
        val end = System.currentTimeMillis() + 5000
        // Waits up to five wall-clock seconds, running main-looper tasks each round, because the
        // reply is posted there; a reply still pending fails on the kind check below.
        while (!reply.done && System.currentTimeMillis() < end) { rig.idle(); Thread.sleep(10) }
        assertEquals("success", reply.kind)
        return reply.value
    }

    /**
     * Builds a tree URI of the external-storage provider, so the id names a volume before the
     * colon and a relative folder after it.
     */
    private fun tree(id: String) = Intent().setData(
        DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", id))

    @Test fun folderPickerAnswersThePathOfTheChosenFolder() {
        val channel = "bravitor/folder_picker"
        assertEquals("/storage/emulated/0/Games/GBA",
            pick(channel, Intent.ACTION_OPEN_DOCUMENT_TREE, Activity.RESULT_OK, tree("primary:Games/GBA")))
        // A volume id other than primary maps under /storage with that id, and an empty folder
        // part gives the volume root.
        assertEquals("/storage/1234-ABCD", pick(channel, Intent.ACTION_OPEN_DOCUMENT_TREE, Activity.RESULT_OK, tree("1234-ABCD:")))
        // A cancelled picker answers success with a null value, not an error.
        assertNull(pick(channel, Intent.ACTION_OPEN_DOCUMENT_TREE, Activity.RESULT_CANCELED, null))
    }

    @Test fun corePickerCopiesTheCoreIntoTheCoresFolder() {
        // Only the picked file's name and bytes matter for the copy.
        val picked = File(app.cacheDir, "mgba_libretro_android.so").apply { writeBytes(byteArrayOf(0x7f, 'E'.code.toByte(), 1, 2)) }
        val path = pick("bravitor/emulator_core", Intent.ACTION_OPEN_DOCUMENT, Activity.RESULT_OK,
            Intent().setData(Uri.fromFile(picked))) as String
        // The copy keeps the picked file's name inside a cores folder under filesDir.
        assertEquals(File(app.filesDir, "cores/mgba_libretro_android.so").path, path)
        assertTrue(File(path).readBytes().contentEquals(picked.readBytes()))
        assertNull(pick("bravitor/emulator_core", Intent.ACTION_OPEN_DOCUMENT, Activity.RESULT_CANCELED, null))
    }

    @Test fun accessibilityStateReachesTheEngineAndFollowsChanges() {
        val renderer = rig.activity.flutterEngine!!.renderer
        // Semantics start off because accessibility is not enabled yet.
        assertFalse(renderer.semantics)
        val manager = shadowOf(app.getSystemService(AccessibilityManager::class.java))
        manager.setEnabled(true)
        manager.setTouchExplorationEnabled(true)
        // Idling lets the activity's listener run and pass the new state to the renderer.
        rig.idle()
        assertTrue(renderer.semantics)
        assertEquals(1, renderer.accessibilityFeatures)
        manager.setTouchExplorationEnabled(false)
        rig.idle()
        // Turning touch exploration off clears the feature value while accessibility itself stays
        // enabled.
        assertEquals(0, renderer.accessibilityFeatures)
    }
}
