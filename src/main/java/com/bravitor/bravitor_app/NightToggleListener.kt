package com.bravitor.bravitor_app

class NightToggleListener(private val activity: PlayerActivity) : (Int) -> Unit {

    override fun invoke(id: Int) {
        // Inverts isNightMode through setMenuVisible2; the id argument is ignored.
        activity.setMenuVisible2(!activity.isNightMode)
        activity.applySettings()
        activity.refreshMenu()
    }
}
