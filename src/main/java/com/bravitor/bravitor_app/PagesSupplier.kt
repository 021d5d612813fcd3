package com.bravitor.bravitor_app

/**
 * Reads the core's option list when invoked, not at construction.
 */
class PagesSupplier(private val activity: PlayerActivity) : Function0<List<PlayerActivity.CheatCode>> {
    override fun invoke(): List<PlayerActivity.CheatCode> {
        return activity.readOptions()
    }
}
