package com.bravitor.bravitor_app

class IndexSelectListener(private val activity: PlayerActivity) : (Int) -> Unit {

    override fun invoke(index: Int) {
        // handlePadSlot runs first; applySettings and refreshMenu follow every selection.
        activity.handlePadSlot(activity.scaleDimen(PlayerActivity.padSlots().size, activity.windowScale, index))
        activity.applySettings()
        activity.refreshMenu()
    }
}
