/*
 * Flips whether the menu button is shown and clears its hidden flag, ignoring the index. It then
 * refreshes the viewport and the menu.
 */
package com.bravitor.bravitor_app

class ToggleOptionAction(private val activity: PlayerActivity) : (Int) -> Unit {
    override fun invoke(index: Int) {
        activity.setMenuButtonShown(!activity.isMenuButtonShown())
        activity.setMenuButtonHidden(false)
        activity.refreshViewport()
        activity.refreshMenu()
    }
}
