package com.bravitor.bravitor_app

class PageSelectListener(
    private val pages: List<PlayerActivity.Callback>,
    private val activity: PlayerActivity,
    private val base: Int
) : (Int) -> Unit {

    override fun invoke(index: Int) {
        val page = pages[activity.wrapStep(pages.size, base, index)]
        // Apply every option of the chosen page to the entry with the same key
        for ((key, value) in page.options) {
            // Keys with no matching entry are skipped without error.
            activity.options.find { it.key == key }?.let { activity.applyOption(it, value) }
        }
        // Render restarts only when the page's isFree differs from isFreeMode.
        if (page.isFree != activity.isFreeMode) {
            activity.setFreeMode(page.isFree)
            activity.restartRender()
            activity.refreshMenu()
        }
        // Selection is cleared 300 ms after the pick and again at 900 ms.
        activity.root.postDelayed({
            activity.setSelectedItems(null)
            activity.refreshSelection()
        }, 300L)
        activity.root.postDelayed({
            activity.setSelectedItems(null)
            activity.refreshSelection()
        }, 900L)
    }
}
