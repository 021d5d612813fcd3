package com.bravitor.bravitor_app

/**
 * Deferred call to controlsPage, handed to openPage from the main menu.
 */
class ControlsPageRef(private val receiver: PlayerActivity) : Function0<Unit> {
    private fun openControlsPage() {
        receiver.controlsPage()
    }

    override fun invoke() {
        openControlsPage()
    }
}
