/*
 * Moves the blend frame count by delta, kept within 0 to 2, then reapplies shader settings.
 */
package com.bravitor.bravitor_app

class StepFramesAction(private val activity: PlayerActivity) : (Int) -> Unit {
	override fun invoke(delta: Int) {
		// This clamps rather than wraps, so 0 with a delta of -1 stays at 0.
		activity.setBlendFrames((activity.getBlendFrames() + delta).coerceIn(0, 2))
		activity.applyShaderSettings()
		activity.refreshMenu()
	}
}
