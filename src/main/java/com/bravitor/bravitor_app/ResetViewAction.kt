package com.bravitor.bravitor_app

/**
 * Wraps resetMoreSettings as a no-argument callback.
 */
class ResetViewAction(private val activity: PlayerActivity) : () -> Unit {

    override fun invoke() {
        activity.resetMoreSettings()
    }
}
