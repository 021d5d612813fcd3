package com.bravitor.bravitor_app

/* Flips the mirror setting of the selected mask. */
class ToggleDHandler(private val activity: PlayerActivity, private val selection: PlayerActivity.PackSelection) : Function1<Int, Unit> {
    private fun onDToggled(i: Int) {
        // copy keeps every other param; only mirror is inverted, then the menu is redrawn.
        applyControlOption(
            activity,
            selection.pack,
            selection.params.copy(mirror = !selection.params.mirror),
        )
        refreshMenu(activity)
    }

    override fun invoke(p1: Int) {
        onDToggled(p1)
    }
}
