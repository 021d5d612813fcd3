package com.bravitor.bravitor_app

import app.bios.MaskPackManager

/* Picks the colour preset for the selected mask, stepping from [current]. */
class SelectIndexAltHandler(private val activity: PlayerActivity, private val selection: PlayerActivity.PackSelection, private val current: Int) : Function1<Int, Unit> {
    private fun onIndexAltSelected(step: Int) {
        // Steps from current across tintPresets.size entries; only the colour half of the chosen
        // preset pair replaces the mask's colour, other params stay.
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
        onIndexAltSelected(step)
    }
}
