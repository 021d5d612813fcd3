/*
 * Switches the activity's solo mode off each time it is invoked.
 */
package com.bravitor.bravitor_app

class DisableStateAction(private val activity: PlayerActivity) : () -> Unit {
    override fun invoke() {
        activity.setSoloMode(false)
    }
}
