package com.bravitor.bravitor_app

/* Flips the motion setting of the selected mask. */
class ToggleMotionHandler(private val activity: PlayerActivity, private val selection: PlayerActivity.PackSelection) : Function1<Int, Unit> {
    private fun onMotionToggled(step: Int) {
        // copy keeps every other param; only motion is inverted, then the menu is redrawn.
        activity.applyMask(
            selection.pack,
            selection.params.copy(motion = !selection.params.motion),
        )
        activity.refreshMenu()
    }

    override fun invoke(step: Int) {
        onMotionToggled(step)
    }
}
