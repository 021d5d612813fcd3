/*
 * Flips audio sync and ignores step, then reapplies shader settings and refreshes the menu.
 */
package com.bravitor.bravitor_app

class ToggleAudioAction(private val activity: PlayerActivity) : (Int) -> Unit {
	override fun invoke(step: Int) {
		activity.setAudioSync(!activity.isAudioSync())
		activity.applyShaderSettings()
		activity.refreshMenu()
	}
}
