/*
 * Passes ClearStateAction to runWhenReady, then calls returnToGame.
 */
package com.bravitor.bravitor_app

class ClearStateHandler(private val activity: PlayerActivity) :
	() -> Unit {
	override fun invoke() {
		activity.runWhenReady(ClearStateAction(activity))
		activity.returnToGame()
	}
}
