package com.bravitor.bravitor_app

class VolumeSelectListener(
    private val activity: PlayerActivity,
    private val values: List<Int>,
    private val base: Int
) : (Int) -> Unit {

    override fun invoke(index: Int) {
        activity.setSlot2(values[activity.scaleDimen(values.size, base, index)])
        // Volume is selectedIndex2 over 100, so 50 gives 0.5f.
        PlayerActivity.setVolume(activity.selectedIndex2 / 100.0f)
        activity.root.postDelayed({
            activity.setSelectedItems(null)
            activity.refreshSelection()
        }, 100L)
        activity.refreshMenu()
    }
}
