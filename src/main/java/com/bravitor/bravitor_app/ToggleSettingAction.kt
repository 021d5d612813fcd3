package com.bravitor.bravitor_app

class ToggleSettingAction(private val activity: PlayerActivity) : (Int) -> Unit {
    override fun invoke(index: Int) {
        // The index is ignored; each call inverts the current sound setting.
        PlayerActivity.setSoundEnabled(activity, !PlayerActivity.isSoundEnabled(activity))
        PlayerActivity.refreshViewport(activity)
        PlayerActivity.refreshMenu3(activity)
    }
}
