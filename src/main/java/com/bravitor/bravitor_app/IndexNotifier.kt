/*
 * Adapts a no-argument action to an Int callback, ignoring the index.
 */
package com.bravitor.bravitor_app

class IndexNotifier(private val action: () -> Unit) : (Int) -> Unit {

    override fun invoke(index: Int) {
        action()
    }
}
