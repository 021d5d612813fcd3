/*
 * Formats a map entry as key=value, so "a" and "1" give "a=1".
 */
package com.bravitor.bravitor_app

object EntryFormatter : (Map.Entry<String, String>) -> CharSequence {
    override fun invoke(it: Map.Entry<String, String>): CharSequence = "${it.key}=${it.value}"
}
