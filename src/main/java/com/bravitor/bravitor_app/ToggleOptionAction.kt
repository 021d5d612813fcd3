package com.bravitor.bravitor_app

class ToggleOptionAction(private val activity: PlayerActivity) : (Int) -> Unit {
    override fun invoke(index: Int) {
        // The new rewind flag is the inverse of menu visibility, and solo is always cleared.
        PlayerActivity.applyRewindFlag(activity, !PlayerActivity.isMenuVisible(activity))
        PlayerActivity.setSoloFlag(activity, false)
        PlayerActivity.refreshViewport(activity)
        PlayerActivity.refreshMenu3(activity)
    }
}
