/*
 * Flips sound on or off, ignoring the index, then refreshes the viewport and the menu.
 */
package com.bravitor.bravitor_app

class ToggleSettingAction(private val activity: PlayerActivity) : (Int) -> Unit {
    override fun invoke(index: Int) {
        activity.setSoundEnabled(!activity.isSoundEnabled())
        activity.refreshViewport()
        activity.refreshMenu()
    }
}
