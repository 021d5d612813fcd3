/*
 * Wraps reloadCheatMenu as a no-argument function; ToggleCheatAction hands it to runWhenReady.
 */
package com.bravitor.bravitor_app

class ReloadCheatMenuAction(private val activity: PlayerActivity) : () -> Unit {
	override fun invoke() {
		activity.reloadCheatMenu()
	}
}
