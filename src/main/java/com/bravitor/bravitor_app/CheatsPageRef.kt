package com.bravitor.bravitor_app

/**
 * receiver is typed Any; a non-PlayerActivity throws ClassCastException on invoke.
 */
class CheatsPageRef(private val receiver: Any) : Function0<Unit> {
    private fun openCheatsPage() {
        (receiver as PlayerActivity).cheatsPage()
    }

    override fun invoke() {
        openCheatsPage()
    }
}
