/*
 * Steps the video mode through 0 to 2 with wrap-around, then applies settings and refreshes the
 * menu.
 */
package com.bravitor.bravitor_app

class CycleScaleAction(private val activity: PlayerActivity) : (Int) -> Unit {
	override fun invoke(delta: Int) {
		// Adding 3 keeps a delta of -1 from going negative: mode 0 gives (0 - 1 + 3) % 3 = 2.
		activity.setVideoMode((activity.getVideoMode() + delta + 3) % 3)
		activity.applySettings()
		activity.refreshMenu()
	}
}
