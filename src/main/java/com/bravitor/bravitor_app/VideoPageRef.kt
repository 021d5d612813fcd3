package com.bravitor.bravitor_app

/**
 * Deferred call to videoPage, shown by PagesLoadedHandler once the core's options are read.
 */
class VideoPageRef(private val receiver: PlayerActivity) : Function0<Unit> {
    private fun showVideoPage() {
        receiver.videoPage()
    }

    override fun invoke() {
        showVideoPage()
    }
}
