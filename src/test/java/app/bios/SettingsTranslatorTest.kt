/*
 * Checks how SettingsTranslator turns English setting paths and names into Chinese once the UI
 * language is Chinese. Each case gives an input string and the exact text expected back.
 */
package app.bios

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class SettingsTranslatorTest {

    @Before
    fun chinese() {
        val app = RuntimeEnvironment.getApplication()
        // The language is written before loadLanguage runs, since that call reads it from these
        // preferences.
        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
            .putString("flutter.ui_language", "zh").commit()
        Localizer.loadLanguage(app)
    }

    @Test
    fun pathSegmentsUseOptionTableAndRestartHint() {
        assertEquals("声音 › 渲染器（重启生效）", SettingsTranslator.translatePath("Audio > Renderer (Requires Restart)"))
        // "video" is only a category name, so as a path segment it stays English.
        assertEquals("Video › 渲染器", SettingsTranslator.translatePath("Video > Renderer"))
        // Unknown names come back trimmed, English restart suffix kept.
        assertEquals("Foo Bar (Restart)", SettingsTranslator.translatePath("  Foo Bar (Restart) "))
        // Unlike translatePath, translateCategory returns an unknown name untouched, surrounding
        // spaces included.
        assertEquals(" Foo ", SettingsTranslator.translateCategory(" Foo "))
    }

    @Test
    fun numberedNamesFollowPatterns() {
        assertEquals("PSG 噪声 声道 3 音量 %", SettingsTranslator.translatePath("PSG Noise Channel 3 Volume %"))
        assertEquals("VMU 屏幕 1 透明度（重启生效）", SettingsTranslator.translatePath("VMU Screen 1 Opacity (Restart)"))
        // Glow matches no pattern, so the whole name stays English.
        assertEquals("VMU Screen 1 Glow", SettingsTranslator.translatePath("VMU Screen 1 Glow"))
        // The zero-padded 01 comes back as 1, and the text after the colon is carried over as it
        // is.
        assertEquals("服务器地址第 1 位:x", SettingsTranslator.translatePath("Server Address Pt. 01:x"))
    }
}
