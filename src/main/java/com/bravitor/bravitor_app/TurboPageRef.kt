/*
 * Wraps turboPage as a no-argument function that TurboAction hands to openPage.
 */
package com.bravitor.bravitor_app

class TurboPageRef(private val receiver: PlayerActivity) : () -> Unit {
	override fun invoke() = receiver.turboPage()
}
