/*
 * Applies the opposite of the captured fastForward flag only when the step's sign disagrees with
 * positive.
 */
package com.bravitor.bravitor_app

class StepChangeListener(
    private val positive: Boolean,
    private val activity: PlayerActivity,
    private val fastForward: Boolean
) : (Int) -> Unit {

    override fun invoke(step: Int) {
        // A step of zero counts as non-positive here.
        if ((step > 0) != positive) {
            activity.applyFastForward(!fastForward)
        }
    }
}
