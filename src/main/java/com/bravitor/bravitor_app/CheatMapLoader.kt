package com.bravitor.bravitor_app

/**
 * Writes each map entry as a cheat value, then returns the current cheat list.
 */
class CheatMapLoader(private val map: Map<String, String>, private val activity: PlayerActivity) :
	() -> List<PlayerActivity.CheatCode> {
	override fun invoke(): List<PlayerActivity.CheatCode> {
		// Keys in a Map are unique, so each cheat key is set only once here.
		map.forEach { (k, v) -> PlayerActivity.setCheatValue(k, v) }
		return activity.getCheatList()
	}
}
