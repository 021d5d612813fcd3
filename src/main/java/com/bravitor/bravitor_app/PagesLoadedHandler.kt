/*
 * Completion callback for the core's cheat list: options is set before applyOrientation is called,
 * so anything that call triggers, including VideoPageRef, already finds the new list.
 */
package com.bravitor.bravitor_app

import android.content.pm.ActivityInfo

/* Stores the loaded list and then shows the video page. */
class PagesLoadedHandler(private val activity: PlayerActivity) : Function1<List<PlayerActivity.CheatCode>, Unit> {
    private fun onPagesLoaded(options: List<PlayerActivity.CheatCode>) {
        activity.options = options
        activity.applyOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR, VideoPageRef(activity))
    }

    override fun invoke(options: List<PlayerActivity.CheatCode>) {
        onPagesLoaded(options)
    }
}
