package com.bravitor.bravitor_app

/**
 * Flips the stored cheat flag at the index given here. The Int argument is ignored.
 */
class ToggleCheatAction(private val activity: PlayerActivity, private val index: Int) :
	(Int) -> Unit {
	override fun invoke(p1: Int) {
		val prefs = activity.prefs
		val editor = prefs.edit()
		val romDir = activity.saveBase
		val rom = romDir.name
		// The key looks like "cheat_<rom>_<index>" and stores the inverse of the current state.
		editor.putBoolean("cheat_" + rom + "_" + index, !activity.isCheatOn(index)).apply()
		// Rebuilds the cheat menu after the flag is stored.
		activity.runWhenReady(ReloadCheatMenuAction(activity))
		activity.refreshMenu()
	}
}
