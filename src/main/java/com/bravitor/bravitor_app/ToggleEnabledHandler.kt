package com.bravitor.bravitor_app

/* Flips the print setting of the selected mask. */
class ToggleEnabledHandler(private val activity: PlayerActivity, private val selection: PlayerActivity.PackSelection) : Function1<Int, Unit> {
    private fun onEnabledToggled(step: Int) {
        // copy keeps every other param; only print is inverted, then the menu is redrawn to
        // match.
        activity.applyMask(
            selection.pack,
            selection.params.copy(print = !selection.params.print),
        )
        activity.refreshMenu()
    }

    override fun invoke(step: Int) {
        onEnabledToggled(step)
    }
}
