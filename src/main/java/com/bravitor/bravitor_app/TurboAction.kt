/*
 * Opens the turbo page by handing openPage a TurboPageRef.
 */
package com.bravitor.bravitor_app

class TurboAction(private val activity: PlayerActivity) : () -> Unit {
	override fun invoke() {
		activity.openPage(TurboPageRef(activity))
	}
}
