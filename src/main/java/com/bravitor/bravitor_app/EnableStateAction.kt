/*
 * Switches the activity's solo mode on each time it is invoked.
 */
package com.bravitor.bravitor_app

class EnableStateAction(private val activity: PlayerActivity) : () -> Unit {
    override fun invoke() {
        activity.setSoloMode(true)
    }
}
