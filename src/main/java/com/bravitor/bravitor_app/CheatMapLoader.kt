package com.bravitor.bravitor_app

/**
 * Writes each map entry as a core option, then returns the current option list.
 */
class CheatMapLoader(private val map: Map<String, String>, private val activity: PlayerActivity) :
	() -> List<PlayerActivity.CheatCode> {
	override fun invoke(): List<PlayerActivity.CheatCode> {
		// Keys in a Map are unique, so each option key is set only once here.
		map.forEach { (k, v) -> PlayerActivity.setOption(k, v) }
		return activity.readOptions()
	}
}
