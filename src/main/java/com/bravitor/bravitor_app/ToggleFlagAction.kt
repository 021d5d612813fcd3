/*
 * Holds two toggles. One flips the shader panel's visibility and reapplies shader settings. The
 * other applies fast-forward as the opposite of the flag it was built with.
 */
package com.bravitor.bravitor_app

class ToggleFlagAction(private val activity: PlayerActivity) : (Int) -> Unit {
	override fun invoke(step: Int) {
		activity.setShaderPanelVisible(!activity.isShaderPanelVisible())
		activity.applyShaderSettings()
		activity.refreshMenu()
	}
}

/**
 * Fast-forward toggle for the turbo page.
 */
class ToggleFastForwardAction(
    private val activity: PlayerActivity,
    private val flag: Boolean
) : () -> Unit {

    /**
     * The flag is fixed when the object is built, so every call applies the same value, !flag,
     * whatever the current state is.
     */
    override fun invoke() {
        activity.applyFastForward(!flag)
    }
}
