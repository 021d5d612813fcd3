package com.bravitor.bravitor_app

/* Flips the glass (mirror) setting of the selected mask. */
class ToggleDHandler(private val activity: PlayerActivity, private val selection: PlayerActivity.PackSelection) : Function1<Int, Unit> {
    private fun onDToggled(i: Int) {
        // copy keeps every other param; only glass is inverted, then the menu is redrawn.
        activity.applyMask(
            selection.pack,
            selection.params.copy(glass = !selection.params.glass),
        )
        activity.refreshMenu()
    }

    override fun invoke(p1: Int) {
        onDToggled(p1)
    }
}
