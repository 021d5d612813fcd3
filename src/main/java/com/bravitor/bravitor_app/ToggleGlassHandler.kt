package com.bravitor.bravitor_app

/* Flips the glass (mirror) setting of the selected mask. */
class ToggleGlassHandler(private val activity: PlayerActivity, private val selection: PlayerActivity.PackSelection) : Function1<Int, Unit> {
    private fun onGlassToggled(step: Int) {
        // copy keeps every other param; only glass is inverted, then the menu is redrawn.
        activity.applyMask(
            selection.pack,
            selection.params.copy(glass = !selection.params.glass),
        )
        activity.refreshMenu()
    }

    override fun invoke(step: Int) {
        onGlassToggled(step)
    }
}
