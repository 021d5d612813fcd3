package com.bravitor.bravitor_app

import app.bios.MaskPackManager

/* Picks the colour preset for the selected mask, stepping from [current]. */
class SelectIndexAltHandler(private val activity: PlayerActivity, private val selection: PlayerActivity.PackSelection, private val current: Int) : Function1<Int, Unit> {
    private fun onIndexAltSelected(i1: Int) {
        // Steps from current across colorPresets.size entries; only the colour half of the chosen
        // preset pair replaces the mask's colour, other params stay.
        applyControlOption(
            activity,
            selection.pack,
            selection.params.copy(
                color = MaskPackManager.colorPresets[scaleDimen(
                    activity,
                    MaskPackManager.colorPresets.size,
                    current,
                    i1
                )].second,
            ),
        )
        refreshMenu(activity)
    }

    override fun invoke(p1: Int) {
        onIndexAltSelected(p1)
    }
}
