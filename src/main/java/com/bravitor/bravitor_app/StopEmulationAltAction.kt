/*
 * Calls stopEmulation, with the same body as StopEmulationAction.
 */
package com.bravitor.bravitor_app

class StopEmulationAltAction(private val activity: PlayerActivity) :
	() -> Unit {
	override fun invoke() {
		activity.stopEmulation()
	}
}
