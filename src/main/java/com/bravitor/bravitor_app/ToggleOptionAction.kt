package com.bravitor.bravitor_app

class ToggleOptionAction(private val activity: PlayerActivity) : (Int) -> Unit {
    override fun invoke(index: Int) {
        // The new rewind flag is the inverse of menu visibility, and solo is always cleared.
        activity.applyRewindFlag(!activity.isMenuVisible())
        activity.setSoloFlag(false)
        activity.refreshViewport()
        activity.refreshMenu()
    }
}
