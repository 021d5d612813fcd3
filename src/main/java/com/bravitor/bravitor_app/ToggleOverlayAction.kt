package com.bravitor.bravitor_app

class ToggleOverlayAction(private val activity: PlayerActivity) : (Int) -> Unit {
	override fun invoke(step: Int) {
		// The overlay visibility is set from the inverse of isMaskShown.
		activity.setMaskShown(!activity.isMaskShown())
		activity.refreshOverlay()
		activity.refreshMenu()
	}
}
