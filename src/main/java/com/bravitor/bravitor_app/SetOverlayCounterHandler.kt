package com.bravitor.bravitor_app

class SetOverlayCounterHandler(private val activity: PlayerActivity, private val selection: PlayerActivity.PackSelection, private val current: Int) : Function1<Int, Unit> {
    private fun onCounterSelected(step: Int) {
        // Params pass through unchanged; only the fourth value changes, stepped by step from current
        // over 3 values.
        activity.applyMask(
            selection.pack,
            selection.params,
            activity.wrapStep(3, current, step),
        )
        activity.refreshMenu()
    }

    override fun invoke(step: Int) {
        onCounterSelected(step)
    }
}
