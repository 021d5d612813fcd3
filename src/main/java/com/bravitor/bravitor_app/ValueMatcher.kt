/*
 * A predicate that matches map entries whose value equals the given value, whatever their key.
 */
package com.bravitor.bravitor_app

internal class ValueMatcher(private val value: Int) : (Map.Entry<Int, Int>) -> Boolean {
    override fun invoke(it: Map.Entry<Int, Int>): Boolean = it.value == value
}
