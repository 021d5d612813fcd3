/*
 * Callback that opens a page whose action is MaskPageRef.
 */
package com.bravitor.bravitor_app

class MaskPageOpener(private val activity: PlayerActivity) : () -> Unit {

    override fun invoke() {
        activity.openPage(MaskPageRef(activity))
    }
}
