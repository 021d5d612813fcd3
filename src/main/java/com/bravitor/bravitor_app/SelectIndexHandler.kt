package com.bravitor.bravitor_app

import app.bios.MaskPackManager

/* Picks the colour preset for the selected mask, stepping from [current]. */
class SelectIndexHandler(private val activity: PlayerActivity, private val selection: PlayerActivity.PackSelection, private val current: Int) : Function1<Int, Unit> {
    private fun onIndexSelected(i: Int) {
        // The preset count is passed as the range; the result indexes colorPresets and only that
        // pair's second value is stored as colour.
        applyControlOption(
            activity,
            selection.pack,
            selection.params.copy(
                color = MaskPackManager.colorPresets[scaleDimen(
                    activity,
                    MaskPackManager.colorPresets.size,
                    current,
                    i
                )].second,
            ),
        )
        refreshMenu(activity)
    }

    override fun invoke(p1: Int) {
        onIndexSelected(p1)
    }
}
