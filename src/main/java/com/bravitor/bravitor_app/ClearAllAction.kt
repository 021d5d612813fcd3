package com.bravitor.bravitor_app

class ClearAllAction(private val activity: PlayerActivity) : () -> Unit {

    override fun invoke() {
        // Only triggers refreshMenu; takes no arguments.
        activity.refreshMenu()
    }
}
