package com.bravitor.bravitor_app

/**
 * Stores a background result through onThreadedVideoAnswer.
 */
class BusyStore(private val activity: PlayerActivity) : (Boolean) -> Unit {
	override fun invoke(taken: Boolean) {
		activity.onThreadedVideoAnswer(taken)
	}
}
