/*
 * When invoked, applies the "auto" version id through VersionApplier.
 */
package com.bravitor.bravitor_app

internal class AutoVersionAction(private val activity: PlayerActivity) : () -> Unit {
    override fun invoke(): Unit = VersionApplier.apply(activity, "auto")
}
