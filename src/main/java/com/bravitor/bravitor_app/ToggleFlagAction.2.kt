package com.bravitor.bravitor_app

class ToggleFlagAction(
    private val activity: PlayerActivity,
    private val flag: Boolean
) : () -> Unit {

    override fun invoke() {
        // Applies the inverse of the flag captured at construction, not current state.
        activity.applyFastForward(!flag)
    }
}
