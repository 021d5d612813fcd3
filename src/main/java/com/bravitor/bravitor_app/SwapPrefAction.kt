/*
 * Flips a per-display preference, then reapplies settings and redraws the menu.
 */
package com.bravitor.bravitor_app

import android.view.Display

class SwapPrefAction(
    private val activity: PlayerActivity,
    private val display: Display,
    private val shown: Boolean
) : () -> Unit {

    override fun invoke() {
        // When shown is false, true is stored and the menu is hidden; otherwise false is stored
        // and the overlay is refreshed.
        activity.prefs.edit().putBoolean(activity.shownKey(display), !shown).apply()
        if (!shown) {
            activity.hideMenu()
        } else {
            activity.refreshOverlay()
        }
        activity.applySettings()
        activity.refreshMenu()
    }
}
