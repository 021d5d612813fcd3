package com.bravitor.bravitor_app

class ToggleFlagAction(private val activity: PlayerActivity) : (Int) -> Unit {
	override fun invoke(p1: Int) {
		// Flips the shader panel flag. The Int argument is ignored.
		activity.setShaderPanelVisible(!activity.isShaderPanelVisible())
		activity.applyShaderSettings()
		activity.redrawMenu()
	}
}
