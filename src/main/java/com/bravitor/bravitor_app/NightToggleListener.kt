package com.bravitor.bravitor_app

class NightToggleListener(private val activity: PlayerActivity) : (Int) -> Unit {

    override fun invoke(id: Int) {
        // Inverts isNightMode through setNightMode; the id argument is ignored.
        activity.setNightMode(!activity.isNightMode)
        activity.applySettings()
        activity.refreshMenu()
    }
}
