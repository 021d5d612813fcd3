/*
 * Moves the shader selection by offset through the list, then refreshes the menu.
 */
package com.bravitor.bravitor_app

class SelectIndexAction(
	private val activity: PlayerActivity,
	private val index: Int,
	private val list: List<Triple<String, Int, Boolean>>,
) : (Int) -> Unit {
	override fun invoke(offset: Int) {
		val size = list.size
		// A negative index is treated as 0 before stepping.
		val base = if (index < 0) 0 else index
		// Step through the list with wrap-around
		val next = (base + offset + size) % size
		// With 5 entries, index 0 and offset -1 give (0 - 1 + 5) % 5 = 4, the last entry.
		activity.setShaderIndex(next)
		activity.refreshMenu()
	}
}
