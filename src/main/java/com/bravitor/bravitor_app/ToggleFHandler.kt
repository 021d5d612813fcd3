package com.bravitor.bravitor_app

/* Flips the flip setting of the selected mask. */
class ToggleFHandler(private val activity: PlayerActivity, private val selection: PlayerActivity.PackSelection) : Function1<Int, Unit> {
    private fun onFToggled(i: Int) {
        // copy keeps every other param; only flip is inverted, then the menu is redrawn.
        applyControlOption(
            activity,
            selection.pack,
            selection.params.copy(flip = !selection.params.flip),
        )
        refreshMenu(activity)
    }

    override fun invoke(p1: Int) {
        onFToggled(p1)
    }
}
