/*
 * Sets the chosen option value, then clears the selected items and refreshes the selection after a
 * delay.
 */
package com.bravitor.bravitor_app

class OptionSelectAltAction(
    private val activity: PlayerActivity,
    private val option: PlayerActivity.CheatCode,
    private val pairs: List<Pair<String, String>>,
    private val base: Int
) : (Int) -> Unit {

    override fun invoke(index: Int) {
        // The pair at the wrapped position supplies the value, which is its first element, not its
        // second.
        activity.applyOption(option, pairs[activity.wrapStep(pairs.size, base, index)].first)
        // The block is posted to root, so the reset happens 300 ms after applyOption.
        activity.root.postDelayed({
            activity.setSelectedItems(null)
            activity.refreshSelection()
        }, 300L)
    }
}
