package com.bravitor.bravitor_app

/**
 * Computes a boolean from the busy flag and the constant 64.
 */
class FlagCheckProvider(private val activity: PlayerActivity) : () -> Boolean {
	override fun invoke(): Boolean =
		PlayerActivity.checkFlag(activity.isBusy(), 64)
}
