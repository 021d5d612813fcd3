package com.bravitor.bravitor_app

/* Stores the loaded list and then shows the video page. */
class PagesLoadedHandler(private val activity: PlayerActivity) : Function1<List<PlayerActivity.CheatCode>, Unit> {
    private fun onPagesLoaded(it: List<PlayerActivity.CheatCode>) {
        // The list is stored first so it is in place before the video page callback can run.
        activity.options = it
        activity.applyOrientation(5, VideoPageRef(activity))
    }

    override fun invoke(p1: List<PlayerActivity.CheatCode>) {
        onPagesLoaded(p1)
    }
}
