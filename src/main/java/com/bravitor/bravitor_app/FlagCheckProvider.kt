package com.bravitor.bravitor_app

/**
 * Asks the core for threaded video (its flag 64) as the setting says; true when the core has it on.
 */
class FlagCheckProvider(private val activity: PlayerActivity) : () -> Boolean {
	override fun invoke(): Boolean =
		PlayerActivity.setCoreFlag(activity.isThreadedVideo(), 64)
}
