package com.bravitor.bravitor_app

/**
 * Sets one cheat value and returns the updated cheat list.
 */
class AddCheatAction(
	private val cheat: PlayerActivity.CheatCode,
	private val value: String,
	private val activity: PlayerActivity,
) : () -> List<PlayerActivity.CheatCode> {
	override fun invoke(): List<PlayerActivity.CheatCode> {
		PlayerActivity.setCheatValue(cheat.key, value)
		return activity.getCheatList()
	}
}
