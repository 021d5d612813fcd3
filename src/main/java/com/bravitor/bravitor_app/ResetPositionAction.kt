/*
 * Removes the saved screens entry and restarts rendering, then shows a notice whose text goes
 * through TextConverter.
 */
package com.bravitor.bravitor_app

import app.bios.TextConverter

class ResetPositionAction(private val activity: PlayerActivity) : () -> Unit {

    override fun invoke() {
        activity.prefs.edit().remove(activity.screensKey).apply()
        activity.restartRender()
        activity.showNotice(TextConverter.convert("两块屏回到默认位置"))
    }
}
