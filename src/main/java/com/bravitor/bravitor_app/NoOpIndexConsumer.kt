/*
 * A shared Int callback that ignores its argument and does nothing.
 */
package com.bravitor.bravitor_app

internal val NoOpIndexConsumer: (Int) -> Unit = { }
