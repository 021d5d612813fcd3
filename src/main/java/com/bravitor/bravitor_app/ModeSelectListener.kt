package com.bravitor.bravitor_app

class ModeSelectListener(private val activity: PlayerActivity) : (Int) -> Unit {

    override fun invoke(index: Int) {
        // Three choices; scaleDimen gets size 3 and the current orientationChoice.
        activity.setOrientationChoice(activity.scaleDimen(3, activity.orientationChoice, index))
        activity.applySettings()
        activity.refreshMenu()
    }
}
