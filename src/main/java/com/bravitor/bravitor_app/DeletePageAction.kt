/*
 * Resets the armed delete index to -1, then opens the cheat delete page.
 */
package com.bravitor.bravitor_app

class DeletePageAction(private val activity: PlayerActivity) : () -> Unit {
	override fun invoke() {
		activity.armedCheatDelete = -1
		activity.openPage(CheatDeletePageRef(activity))
	}
}
