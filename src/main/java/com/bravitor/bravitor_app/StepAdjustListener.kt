/*
 * Changes the picture height by one step, then reapplies settings and redraws the menu.
 */
package com.bravitor.bravitor_app

class StepAdjustListener(private val activity: PlayerActivity) : (Int) -> Unit {

    override fun invoke(step: Int) {
        // Steps of 5, wrapping around between 50 and 100
        val value = when {
            // Example: from 60 a step of -1 gives 55, and from 100 a step of 1 wraps to 50.
            step > 0 && activity.pictureHeight >= 100 -> 50
            step < 0 && activity.pictureHeight <= 50 -> 100
            else -> activity.pictureHeight + step * 5
        }
        activity.setPictureHeight(value)
        activity.applySettings()
        activity.refreshMenu()
    }
}
