/*
 * Flips whether the frame count is shown and ignores step, then refreshes the menu.
 */
package com.bravitor.bravitor_app

class ToggleSeekAction(private val activity: PlayerActivity) : (Int) -> Unit {
	override fun invoke(step: Int) {
		activity.setFrameCountShown(!activity.isFrameCountShown())
		activity.refreshMenu()
	}
}
