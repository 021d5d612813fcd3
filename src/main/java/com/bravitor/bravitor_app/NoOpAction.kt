/*
 * A shared action that does nothing when invoked and returns Unit.
 */
package com.bravitor.bravitor_app

internal val NoOp: () -> Unit = { }
