/*
 * Callback that calls the activity's maskPage on every invocation.
 */
package com.bravitor.bravitor_app

class MaskPageRef(private val activity: PlayerActivity) : () -> Unit {

    override fun invoke() {
        activity.maskPage()
    }
}
