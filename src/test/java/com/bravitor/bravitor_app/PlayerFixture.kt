/*
 * Builds a temporary game setup in a folder and drives PlayerActivity under Robolectric for the
 * player tests. The fixture writes a core description JSON and a ROM or zip. It passes their
 * paths, with the saves and BIOS folders, through PlayerActivity.intent, and start then builds the
 * activity and runs the main looper until the game is ready. The top-level extensions find menu
 * rows, values and cells by walking the view tree for TextView texts. They match exact strings and
 * depend on the row layout: title first, then a value or arrows last.
 */
package com.bravitor.bravitor_app

import android.content.Intent
import app.bios.Localizer
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Files a game run needs (core description, ROM, saves and BIOS folders) and the player started on them. */
class PlayerFixture(val dir: File) {
    /**
     * Only its path is handed to the player; this folder is not created here.
     */
    val saves = File(dir, "saves")
    /**
     * Created up front but left empty, so a core that lists a BIOS name finds it missing.
     */
    val system = File(dir, "bios").apply { mkdirs() }

    fun core(bios: List<String> = emptyList(), states: Boolean = true, name: String = "testcore"): File =
        File(dir, "$name.json").apply {
            writeText(JSONObject().put("name", name).put("extensions", JSONArray(listOf("gba")))
                .put("width", 24).put("height", 16).put("sensors", 1).put("savestates", states)
                .put("bios", JSONArray(bios)).toString())
        }

    /**
     * The default bytes end in 40, which is why tests expect memory[3] to read 40 after a fresh
     * start or a restart.
     */
    fun rom(name: String = "game.gba", bytes: ByteArray = byteArrayOf(10, 20, 30, 40)): File =
        File(dir, name).apply { writeBytes(bytes) }

    /**
     * Each map entry becomes one file in the archive; use closes the stream so the zip is complete
     * before anything reads it.
     */
    fun zip(name: String, entries: Map<String, ByteArray>): File = File(dir, name).apply {
        ZipOutputStream(outputStream()).use { z ->
            entries.forEach { (n, b) -> z.putNextEntry(ZipEntry(n)); z.write(b); z.closeEntry() }
        }
    }

    /**
     * Each call writes a new core and ROM unless given; fresh is false, so a start resumes from
     * the auto slot.
     */
    fun intent(core: File = core(), rom: File = rom()): Intent = PlayerActivity.intent(
        RuntimeEnvironment.getApplication(), core.path, rom.path, "Test Game", "GBA", "GBA", saves.path, system.path,
    ).putExtra("fresh", false).putExtra("discs", emptyArray<String>())

    /** Starts the player as MainActivity does and waits until the game runs or the core gave up. */
    fun start(intent: Intent = intent()): ActivityController<PlayerActivity> {
        // setup() takes the activity through create, start, resume and visible before the wait
        // below.
        val controller = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup()
        var ready = false
        controller.get().runWhenReady { ready = true }
        // A non-null biosVerdict is the give-up case, so a missing BIOS ends the wait instead of
        // timing it out.
        waitFor { ready || controller.get().biosVerdict != null }
        return controller
    }

    companion object {
        /** Menu text stays Chinese whatever the host's language. */
        fun chinese() {
            val app = RuntimeEnvironment.getApplication()
            // commit() writes synchronously, so loadLanguage reads the new value straight away.
            app.getSharedPreferences("FlutterSharedPreferences", 0).edit().putString("flutter.ui_language", "zh").commit()
            Localizer.loadLanguage(app)
        }

        /**
         * Runs every task queued on the paused main looper; most UI effects in these tests only
         * appear after this.
         */
        fun idle() = shadowOf(Looper.getMainLooper()).idle()

        /**
         * Polls up to 500 times with a 10 ms sleep, about five seconds plus idle time, then fails
         * the test; each round idles first so results posted from background work are delivered.
         */
        fun waitFor(done: () -> Boolean) {
            repeat(500) {
                idle()
                if (done()) return
                Thread.sleep(10)
            }
            fail("timed out")
        }

        /**
         * Only a key-down event is built; no key-up follows.
         */
        fun key(code: Int) = KeyEvent(KeyEvent.ACTION_DOWN, code)
    }
}

/** The title shown on the menu page. */
val PlayerActivity.pageTitle: String
    get() = ((menuPanel.getChildAt(0)) as TextView).text.toString()

/**
 * Walks the tree depth-first in pre-order, yielding the view itself first.
 */
private fun View.descendants(): Sequence<View> = sequence {
    yield(this@descendants)
    if (this@descendants is ViewGroup) for (i in 0 until childCount) yieldAll(getChildAt(i).descendants())
}

private fun View.texts() = descendants().filterIsInstance<TextView>().map { it.text.toString() }

/** The menu row titled [title]. */
fun PlayerActivity.row(title: String): LinearLayout {
    // Only direct LinearLayout children of the list count as rows, matched on their first
    // TextView; the error lists every menu text so a failure shows what was there.
    val list = getMenuList()!!
    return (0 until list.childCount).map { list.getChildAt(it) }.filterIsInstance<LinearLayout>()
        .firstOrNull { (it.getChildAt(0) as? TextView)?.text == title } ?: throw AssertionError("no row $title in ${menuTexts()}")
}

/** Every text in the menu. */
fun PlayerActivity.menuTexts(): List<String> = getMenuList()!!.texts().toList()

/** The value a row shows (between its arrows when it steps). */
val LinearLayout.value: String
    get() {
        // For a stepping row [title, ‹, 75%, ›] the last child is the arrow, so the value is the
        // child before it: 75%.
        val last = getChildAt(childCount - 1) as TextView
        return if (last.text == "›") (getChildAt(childCount - 2) as TextView).text.toString() else last.text.toString()
    }

/** Steps a row left (-1) or right (+1) by its arrows. */
fun LinearLayout.step(direction: Int) {
    // textView throws when the row has no such arrow.
    textView(if (direction < 0) "‹" else "›").performClick()
}

/** The save/load cell labelled [label]. */
fun PlayerActivity.cell(label: String): LinearLayout? = getMenuList()!!.descendants()
    .filterIsInstance<LinearLayout>().filter { it.isClickable }
    .firstOrNull { c -> c.texts().any { it == label } }

fun View.hasText(text: String) = texts().any { it == text }

fun View.textView(text: String): TextView = descendants().filterIsInstance<TextView>().first { it.text == text }
