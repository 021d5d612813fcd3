package com.bravitor.bravitor_app

/* Flips the enabled setting of the selected mask. */
class ToggleEnabledHandler(private val activity: PlayerActivity, private val selection: PlayerActivity.PackSelection) : Function1<Int, Unit> {
    private fun onEnabledToggled(i: Int) {
        // copy keeps every other param; only enabled is inverted, then the menu is redrawn to
        // match.
        applyControlOption(
            activity,
            selection.pack,
            selection.params.copy(enabled = !selection.params.enabled),
        )
        refreshMenu(activity)
    }

    override fun invoke(p1: Int) {
        onEnabledToggled(p1)
    }
}
