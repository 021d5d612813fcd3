/*
 * Formats an int pair as first:second, so (16, 9) gives "16:9".
 */
package com.bravitor.bravitor_app

object PairLabelFormatter : (Pair<Int, Int>) -> CharSequence {
    override fun invoke(it: Pair<Int, Int>): CharSequence = "${it.first}:${it.second}"
}
