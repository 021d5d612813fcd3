package com.bravitor.bravitor_app

/**
 * receiver is typed Any; a non-PlayerActivity throws ClassCastException on invoke.
 */
class VideoPageRef(private val receiver: Any) : Function0<Unit> {
    private fun showVideoPage() {
        (receiver as PlayerActivity).videoPage()
    }

    override fun invoke() {
        showVideoPage()
    }
}
