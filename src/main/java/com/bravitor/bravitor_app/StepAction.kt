/*
 * Moves the shader level by delta, kept within 0 to 2, then reapplies shader settings.
 */
package com.bravitor.bravitor_app

class StepAction(private val activity: PlayerActivity) : (Int) -> Unit {
	override fun invoke(delta: Int) {
		// This clamps rather than wraps, so level 2 plus 1 stays at 2.
		activity.setShaderLevel((activity.getShaderLevel() + delta).coerceIn(0, 2))
		activity.applyShaderSettings()
		activity.refreshMenu()
	}
}
