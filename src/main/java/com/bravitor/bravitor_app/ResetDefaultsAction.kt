/*
 * Applies values 4, 5, 6 and 7 to groups 0 to 3 in order, then refreshes the menu once.
 */
package com.bravitor.bravitor_app

class ResetDefaultsAction(private val activity: PlayerActivity) : () -> Unit {
    override fun invoke() {
        val defaults = listOf(4, 5, 6, 7)
        for (index in defaults.indices) {
            activity.applyGroupSetting(index, defaults[index])
        }
        activity.refreshMenu()
    }
}
