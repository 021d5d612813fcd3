/*
 * Wraps cheatSearchPage as a no-argument function that CheatSearchAction hands to openPage.
 */
package com.bravitor.bravitor_app

class CheatSearchPageRef(private val receiver: PlayerActivity) : () -> Unit {
	override fun invoke() = receiver.cheatSearchPage()
}
