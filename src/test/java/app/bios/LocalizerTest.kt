/*
 * Checks that the saved UI language choice switches the English text layer on or off, and that
 * cheat names, core-option names and player texts follow it. uiLanguage writes or removes the
 * choice in the preferences file used by Flutter's shared_preferences plugin, whose keys carry the
 * "flutter." prefix. It then reloads Localizer, so each check after it sees the new choice. The
 * player test skips that reload because the player reads the choice itself when it starts.
 */
package app.bios

import android.content.Context
import com.bravitor.bravitor_app.PlayerFixture
import com.bravitor.bravitor_app.hasText
import com.bravitor.bravitor_app.row
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class LocalizerTest {

    private fun uiLanguage(choice: String?, load: Boolean = true) {
        val app = RuntimeEnvironment.getApplication()
        val edit = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
        // null removes the key rather than storing an empty value, so the device locale decides.
        if (choice == null) edit.remove("flutter.ui_language") else edit.putString("flutter.ui_language", choice)
        // commit writes synchronously, so the loadLanguage that follows reads the new value.
        edit.commit()
        if (load) Localizer.loadLanguage(app)
    }

    @Test
    fun uiLanguageDecidesEnglish() {
        uiLanguage("en")
        assertTrue(Localizer.isEnabled)
        uiLanguage("zh")
        assertFalse(Localizer.isEnabled)
        // With Chinese chosen, TextConverter returns this Chinese text unchanged.
        assertEquals("游戏所在的文件夹", TextConverter.convert("游戏所在的文件夹"))
        // No choice saved: the device language decides.
        val saved = Locale.getDefault()
        // The default locale is global to the JVM; the finally restores it so later tests are not
        // run under Chinese or US.
        try {
            Locale.setDefault(Locale.SIMPLIFIED_CHINESE)
            uiLanguage(null)
            assertFalse(Localizer.isEnabled)
            Locale.setDefault(Locale.US)
            uiLanguage(null)
            assertTrue(Localizer.isEnabled)
        } finally {
            Locale.setDefault(saved)
        }
    }

    @Test
    fun englishKeepsCheatAndCoreOptionNames() {
        uiLanguage("zh")
        // In Chinese, withTranslation puts the Chinese name first, followed by " · " and the
        // original; translate gives the Chinese alone.
        assertEquals("一直跑 · Always Run", CheatTranslator.withTranslation("Always Run"))
        assertEquals("2P 无限血", CheatTranslator.translate("Player 2 Infinite Health"))
        // Surrounding spaces do not stop the category from being translated, and the result has
        // none.
        assertEquals("声音", SettingsTranslator.translateCategory("  Audio Settings "))
        uiLanguage("en")
        assertEquals("Always Run", CheatTranslator.withTranslation("Always Run"))
        // In English the category is returned untouched, its leading space included.
        assertEquals(" Audio Settings", SettingsTranslator.translateCategory(" Audio Settings"))
        assertEquals("Audio > Renderer (Restart)", SettingsTranslator.translatePath("Audio > Renderer (Restart)"))
    }

    @Test
    fun playerTextTurnsEnglish() {
        uiLanguage("zh")
        // Only the saved choice changes: the player's own process loads it when the player starts.
        uiLanguage("en", load = false)
        val p = PlayerFixture(RuntimeEnvironment.getApplication().filesDir).start().get()
        // Saving to slot 2 must show the English confirmation naming that slot.
        p.saveSlot(2)
        assertTrue(p.root.hasText("Saved to slot 2"))
        p.showMenu()
        // The menu entry is looked up by its English label.
        p.row("Save and exit")
    }
}
