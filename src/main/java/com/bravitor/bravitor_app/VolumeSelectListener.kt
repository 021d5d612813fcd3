/*
 * Picks a volume percent from values and sets the player volume from it, then redraws the menu.
 */
package com.bravitor.bravitor_app

class VolumeSelectListener(
    private val activity: PlayerActivity,
    private val values: List<Int>,
    private val base: Int
) : (Int) -> Unit {

    override fun invoke(index: Int) {
        // The index moves from base by way of wrapStep, so the chosen entry stays within values.
        activity.setVolumePercent(values[activity.wrapStep(values.size, base, index)])
        // Volume is volumePercent over 100, so 50 gives 0.5f.
        PlayerActivity.setVolume(activity.volumePercent / 100.0f)
        // The post is queued, so refreshMenu below runs first and the selection clears 100 ms
        // later.
        activity.root.postDelayed({
            activity.setSelectedItems(null)
            activity.refreshSelection()
        }, 100L)
        activity.refreshMenu()
    }
}
