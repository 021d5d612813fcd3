/*
 * Flips one cheat's stored on/off flag, reloads the cheat menu through runWhenReady, then
 * refreshes the menu.
 */
package com.bravitor.bravitor_app

class ToggleCheatAction(private val activity: PlayerActivity, private val index: Int) :
	(Int) -> Unit {
	override fun invoke(step: Int) {
		// The key joins saveBase's name with index, so a separate flag is kept for each save name
		// and cheat index.
		activity.prefs.edit().putBoolean("cheat_" + activity.saveBase.name + "_" + index, !activity.isCheatOn(index)).apply()
		activity.runWhenReady(ReloadCheatMenuAction(activity))
		activity.refreshMenu()
	}
}
