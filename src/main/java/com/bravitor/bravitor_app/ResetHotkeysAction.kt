/*
 * When confirmed, removes the normal and solo preference keys of every defined hotkey. It then
 * refreshes the viewport, shows a notice and refreshes the menu.
 */
package com.bravitor.bravitor_app

import app.bios.TextConverter

class ResetHotkeysAction(private val confirmed: Boolean, private val activity: PlayerActivity) : () -> Unit {
    override fun invoke() {
        if (!confirmed) return
        val editor = activity.prefs.edit()
        for (entry in PlayerActivity.hotkeyDefinitions()) {
            editor.remove("hotkey_${entry.first}")
            editor.remove("hotkey_solo_${entry.first}")
        }
        // apply writes to disk later, but the in-memory preferences drop the keys at once, so the
        // refresh below already sees them.
        editor.apply()
        activity.refreshViewport()
        activity.showNotice(TextConverter.convert("\u5feb\u6377\u952e\u5df2\u6062\u590d\u9ed8\u8ba4"))
        activity.refreshMenu()
    }
}
