package com.bravitor.bravitor_app

/**
 * Sets one core option and returns the updated option list.
 */
class AddCheatAction(
	private val option: PlayerActivity.CheatCode,
	private val value: String,
	private val activity: PlayerActivity,
) : () -> List<PlayerActivity.CheatCode> {
	override fun invoke(): List<PlayerActivity.CheatCode> {
		PlayerActivity.setOption(option.key, value)
		return activity.readOptions()
	}
}
