package com.bravitor.bravitor_app

class SetOverlayCounterHandler(private val activity: PlayerActivity, private val selection: PlayerActivity.PackSelection, private val current: Int) : Function1<Int, Unit> {
    private fun onCounterSelected(i: Int) {
        // Params pass through unchanged; only the fourth value changes, stepped by i from current
        // over 3 values.
        activity.applyMask(
            selection.pack,
            selection.params,
            activity.wrapStep(3, current, i),
        )
        activity.refreshMenu()
    }

    override fun invoke(p1: Int) {
        onCounterSelected(p1)
    }
}
