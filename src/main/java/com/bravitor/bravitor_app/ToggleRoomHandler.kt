/*
 * Reapplies the selected pack with only room inverted and every other param copied, then redraws
 * the menu; the step argument is ignored.
 */
package com.bravitor.bravitor_app

/* Flips the room setting of the selected mask. */
class ToggleRoomHandler(private val activity: PlayerActivity, private val selection: PlayerActivity.PackSelection) : Function1<Int, Unit> {
    private fun onRoomToggled(step: Int) {
        activity.applyMask(
            selection.pack,
            selection.params.copy(room = !(selection.params.room)),
        )
        activity.refreshMenu()
    }

    override fun invoke(step: Int) {
        onRoomToggled(step)
    }
}
