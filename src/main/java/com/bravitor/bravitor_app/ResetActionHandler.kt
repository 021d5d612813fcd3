/*
 * Deferred action that resets the activity's video layout each time it runs.
 */
package com.bravitor.bravitor_app

class ResetActionHandler(private val activity: PlayerActivity) : Function0<Unit> {

    private fun runReset() {
        activity.resetVideoLayout()
    }

    override fun invoke() {
        runReset()
    }
}
