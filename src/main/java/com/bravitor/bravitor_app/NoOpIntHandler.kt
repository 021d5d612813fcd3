/*
 * Int callback that ignores its argument, for entries needing no action.
 */
package com.bravitor.bravitor_app

object NoOpIntHandler : Function1<Int, Unit> {
    override fun invoke(value: Int) {}
}
