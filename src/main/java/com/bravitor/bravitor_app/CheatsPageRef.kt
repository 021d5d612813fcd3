package com.bravitor.bravitor_app

/**
 * Deferred call to cheatsPage, handed to openPage from the main menu.
 */
class CheatsPageRef(private val receiver: PlayerActivity) : Function0<Unit> {
    private fun openCheatsPage() {
        receiver.cheatsPage()
    }

    override fun invoke() {
        openCheatsPage()
    }
}
