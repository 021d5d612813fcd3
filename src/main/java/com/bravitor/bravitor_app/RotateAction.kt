/*
 * Cycles the layout mode through 0 to 3, then reapplies the layout and the controls layout and
 * refreshes the menu.
 */
package com.bravitor.bravitor_app

class RotateAction(private val activity: PlayerActivity) : (Int) -> Unit {
	override fun invoke(delta: Int) {
		// Adding 4 keeps a delta of -1 from going negative: mode 0 gives (0 - 1 + 4) % 4 = 3.
		activity.setLayoutMode((activity.getLayoutMode() + delta + 4) % 4)
		activity.applyLayout()
		activity.updateControlsLayout()
		activity.refreshMenu()
	}
}
