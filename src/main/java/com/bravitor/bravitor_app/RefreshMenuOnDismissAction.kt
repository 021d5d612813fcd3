/*
 * Calls refreshMenu, with the same body as RefreshMenuAction.
 */
package com.bravitor.bravitor_app

class RefreshMenuOnDismissAction(private val activity: PlayerActivity) :
	() -> Unit {
	override fun invoke() {
		activity.refreshMenu()
	}
}
