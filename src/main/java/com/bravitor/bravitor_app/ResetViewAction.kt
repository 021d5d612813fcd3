package com.bravitor.bravitor_app

/**
 * Wraps resetState as a no-argument callback.
 */
class ResetViewAction(private val activity: PlayerActivity) : () -> Unit {

    override fun invoke() {
        activity.resetState()
    }
}
