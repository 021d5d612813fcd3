/*
 * Deferred action that asks the activity to reread the core when invoked.
 */
package com.bravitor.bravitor_app

class RefreshHandler(private val activity: PlayerActivity) : Function0<Unit> {
    private fun runRefresh() {
        activity.rereadCore()
    }

    override fun invoke() {
        runRefresh()
    }
}
