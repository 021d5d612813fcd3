package com.bravitor.bravitor_app

class ModeSelectListener(private val activity: PlayerActivity) : (Int) -> Unit {

    override fun invoke(index: Int) {
        // Three choices; wrapStep gets size 3 and the current orientationChoice.
        activity.setOrientationChoice(activity.wrapStep(3, activity.orientationChoice, index))
        activity.applySettings()
        activity.refreshMenu()
    }
}
