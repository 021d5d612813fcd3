/*
 * Moves a group's setting by index steps through options, wrapping at either end.
 */
package com.bravitor.bravitor_app

class RotateSelectionAction(
    private val options: List<Int>,
    private val current: Int,
    private val activity: PlayerActivity,
    private val group: Int
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        val pos = options.indexOf(current).coerceAtLeast(0)
        // A current value not found in options counts as position 0. For example, with 3 options,
        // position 0 and index -1, the result is (0 - 1 + 3) % 3 = 2.
        val next = (pos + index + options.size) % options.size
        activity.applyGroupSetting(group, options[next])
        activity.refreshMenu()
    }
}
