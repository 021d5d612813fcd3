package com.bravitor.bravitor_app

/**
 * Stores a background result through setSurfaceReady.
 */
class BusyStore(private val activity: PlayerActivity) : (Boolean) -> Unit {
	override fun invoke(p1: Boolean) {
		activity.setSurfaceReady(p1)
	}
}
