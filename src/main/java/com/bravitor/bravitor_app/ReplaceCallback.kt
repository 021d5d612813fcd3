/*
 * Adapts a no-argument action into a callback that takes Unit, ignoring it.
 */
package com.bravitor.bravitor_app

class ReplaceCallback(private val action: () -> Unit) : (Unit) -> Unit {
    override fun invoke(p: Unit) {
        action.invoke()
    }
}
