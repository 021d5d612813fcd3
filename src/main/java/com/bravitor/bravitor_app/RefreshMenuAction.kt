/*
 * Wraps refreshMenu as a no-argument function so it can be passed as a callback.
 */
package com.bravitor.bravitor_app

class RefreshMenuAction(private val activity: PlayerActivity) : () -> Unit {
	override fun invoke() {
		activity.refreshMenu()
	}
}
