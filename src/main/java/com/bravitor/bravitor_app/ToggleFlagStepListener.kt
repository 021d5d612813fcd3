package com.bravitor.bravitor_app

class ToggleFlagStepListener(private val activity: PlayerActivity) : (Int) -> Unit {

    override fun invoke(step: Int) {
        // Step value is ignored; any step flips the state from isMenuLeft.
        activity.setMenuLeft(!activity.isMenuLeft)
        activity.refreshMenu()
    }
}
