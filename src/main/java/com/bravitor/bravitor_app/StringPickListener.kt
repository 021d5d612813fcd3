/*
 * Cycles backdropChoice over the indices of strings, then reapplies settings and redraws the menu;
 * only strings.size is read.
 */
package com.bravitor.bravitor_app

class StringPickListener(
    private val activity: PlayerActivity,
    private val strings: List<String>
) : (Int) -> Unit {

    override fun invoke(index: Int) {
        activity.setBackdropChoice(activity.wrapStep(strings.size, activity.backdropChoice, index))
        activity.applySettings()
        activity.refreshMenu()
    }
}
