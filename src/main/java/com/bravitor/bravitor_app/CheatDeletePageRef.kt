/*
 * Wraps cheatDeletePage as a no-argument function that DeletePageAction hands to openPage.
 */
package com.bravitor.bravitor_app

class CheatDeletePageRef(private val receiver: PlayerActivity) : () -> Unit {
	override fun invoke() = receiver.cheatDeletePage()
}
