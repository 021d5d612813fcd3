/*
 * Records the given string as the activity's pending action, then refreshes the menu.
 */
package com.bravitor.bravitor_app

class ApplyStoredValueAction(private val activity: PlayerActivity, private val action: String) : () -> Unit {
    override fun invoke() {
        activity.setPendingAction(action)
        activity.refreshMenu()
    }
}
