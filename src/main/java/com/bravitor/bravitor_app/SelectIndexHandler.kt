package com.bravitor.bravitor_app

import app.bios.MaskPackManager

/* Picks the colour preset for the selected mask, stepping from [current]. */
class SelectIndexHandler(private val activity: PlayerActivity, private val selection: PlayerActivity.PackSelection, private val current: Int) : Function1<Int, Unit> {
    private fun onIndexSelected(step: Int) {
        // The preset count is passed as the range; the result indexes tintPresets and only that
        // pair's second value is stored as colour.
        activity.applyMask(
            selection.pack,
            selection.params.copy(
                tint = MaskPackManager.tintPresets[activity.wrapStep(
                    MaskPackManager.tintPresets.size,
                    current,
                    step
                )].second,
            ),
        )
        activity.refreshMenu()
    }

    override fun invoke(step: Int) {
        onIndexSelected(step)
    }
}
