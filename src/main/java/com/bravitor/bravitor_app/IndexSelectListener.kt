package com.bravitor.bravitor_app

class IndexSelectListener(private val activity: PlayerActivity) : (Int) -> Unit {

    override fun invoke(index: Int) {
        // setWindowScale runs first; applySettings and refreshMenu follow every selection.
        activity.setWindowScale(activity.wrapStep(PlayerActivity.wholeScales().size, activity.windowScale, index))
        activity.applySettings()
        activity.refreshMenu()
    }
}
