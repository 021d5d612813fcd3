package app.bios

import android.content.Context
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

    private fun uiLanguage(choice: String?) {
        val app = RuntimeEnvironment.getApplication()
        val edit = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
        if (choice == null) edit.remove("flutter.ui_language") else edit.putString("flutter.ui_language", choice)
        edit.commit()
        Localizer.loadLanguage(app)
    }

    @Test
    fun uiLanguageDecidesEnglish() {
        uiLanguage("en")
        assertTrue(Localizer.isEnabled)
        uiLanguage("zh")
        assertFalse(Localizer.isEnabled)
        assertEquals("游戏所在的文件夹", TextConverter.convert("游戏所在的文件夹"))
        // No choice saved: the device language decides.
        val saved = Locale.getDefault()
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
        assertEquals("一直跑 · Always Run", CheatTranslator.withTranslation("Always Run"))
        assertEquals("2P 无限血", CheatTranslator.translate("Player 2 Infinite Health"))
        assertEquals("声音", SettingsTranslator.translateCategory("  Audio Settings "))
        uiLanguage("en")
        assertEquals("Always Run", CheatTranslator.withTranslation("Always Run"))
        assertEquals(" Audio Settings", SettingsTranslator.translateCategory(" Audio Settings"))
        assertEquals("Audio > Renderer (Restart)", SettingsTranslator.translatePath("Audio > Renderer (Restart)"))
    }
}
