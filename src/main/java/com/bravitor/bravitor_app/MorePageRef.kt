/*
 * Callback that calls the activity's morePage on every invocation.
 */
package com.bravitor.bravitor_app

class MorePageRef(private val activity: PlayerActivity) : () -> Unit {

    override fun invoke() {
        activity.morePage()
    }
}
