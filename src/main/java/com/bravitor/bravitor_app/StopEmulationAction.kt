/*
 * Wraps stopEmulation as a no-argument function so it can be passed as a callback.
 */
package com.bravitor.bravitor_app

class StopEmulationAction(private val activity: PlayerActivity) : () -> Unit {
	override fun invoke() {
		activity.stopEmulation()
	}
}
