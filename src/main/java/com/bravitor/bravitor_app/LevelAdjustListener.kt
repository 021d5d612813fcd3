/*
 * Moves menu opacity one step up or down, then reapplies settings and redraws the menu.
 */
package com.bravitor.bravitor_app

class LevelAdjustListener(private val activity: PlayerActivity) : (Int) -> Unit {

    override fun invoke(step: Int) {
        // Steps of 25, wrapping around between 25 and 100
        val value = when {
            // Example: from 50 a step of 1 gives 75, and from 25 a step of -1 wraps to 100.
            step > 0 && activity.menuOpacity >= 100 -> 25
            step < 0 && activity.menuOpacity <= 25 -> 100
            else -> activity.menuOpacity + step * 25
        }
        activity.setMenuOpacity(value)
        activity.applySettings()
        activity.refreshMenu()
    }
}
