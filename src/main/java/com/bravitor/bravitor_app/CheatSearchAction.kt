/*
 * Opens the cheat search page by handing openPage a CheatSearchPageRef.
 */
package com.bravitor.bravitor_app

class CheatSearchAction(private val activity: PlayerActivity) : () -> Unit {
	override fun invoke() {
		activity.openPage(CheatSearchPageRef(activity))
	}
}
