/*
 * Sets the shader index to the stored index, shows a notice, then refreshes the menu.
 */
package com.bravitor.bravitor_app

import app.bios.TextConverter

class RestoreAction(private val activity: PlayerActivity, private val index: Int) :
	() -> Unit {
	override fun invoke() {
		// A negative index such as -1 is raised to 0.
		activity.setShaderIndex(kotlin.math.max(0, index))
		activity.showNotice(TextConverter.convert("已恢复"))
		activity.refreshMenu()
	}
}
