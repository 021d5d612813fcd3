/*
 * Applies the picked value to one option, then clears the selection after a delay.
 */
package com.bravitor.bravitor_app

class OptionSelectAction(
    private val activity: PlayerActivity,
    private val option: PlayerActivity.CheatCode,
    private val pairs: List<Pair<String, String>>,
    private val base: Int
) : (Int) -> Unit {

    override fun invoke(index: Int) {
        // The position from wrapStep chooses a pair, and its first string is the value passed to
        // applyOption.
        activity.applyOption(option, pairs[activity.wrapStep(pairs.size, base, index)].first)
        // This runs 300 ms later on the root view's queue, after invoke has returned.
        activity.root.postDelayed({
            activity.setSelectedItems(null)
            activity.refreshSelection()
        }, 300L)
    }
}
