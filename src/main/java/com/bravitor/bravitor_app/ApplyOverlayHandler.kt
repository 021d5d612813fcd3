/*
 * Deferred action that hands its captured pack selection to applyPack whenever the menu invokes
 * it.
 */
package com.bravitor.bravitor_app

class ApplyOverlayHandler(private val activity: PlayerActivity, private val selection: PlayerActivity.PackSelection) : Function0<Unit> {
    private fun runApply() {
        activity.applyPack(selection)
    }

    override fun invoke() {
        runApply()
    }
}
