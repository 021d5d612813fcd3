package com.bravitor.bravitor_app

/**
 * receiver is typed Any; a non-PlayerActivity throws ClassCastException on invoke.
 */
class ControlsPageRef(private val receiver: Any) : Function0<Unit> {
    private fun openControlsPage() {
        (receiver as PlayerActivity).controlsPage()
    }

    override fun invoke() {
        openControlsPage()
    }
}
