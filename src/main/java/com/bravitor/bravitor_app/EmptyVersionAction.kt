/*
 * When invoked, passes an empty id string to VersionApplier.apply.
 */
package com.bravitor.bravitor_app

internal class EmptyVersionAction(private val activity: PlayerActivity) : () -> Unit {
    override fun invoke(): Unit = VersionApplier.apply(activity, "")
}
