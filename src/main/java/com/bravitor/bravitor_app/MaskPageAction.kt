/*
 * When invoked, calls maskPage on the given activity.
 */
package com.bravitor.bravitor_app

internal class MaskPageAction(private val receiver: PlayerActivity) : () -> Unit {
    override fun invoke(): Unit = receiver.maskPage()
}
