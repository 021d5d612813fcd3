package com.bravitor.bravitor_app

/**
 * A no-op sink for callbacks whose result is not needed.
 */
object ConsumeAction : (Any?) -> Unit {
    override fun invoke(p: Any?) {
        // Discards the value.
    }
}
