package com.bravitor.bravitor_app

import y5.r0_2

/**
 * Turns an entry into a triple of (name, size, isDirectory).
 */
object EntryToTriple : (r0_2) -> Triple<String, Long, Boolean> {
	override fun invoke(p1: r0_2): Triple<String, Long, Boolean> {
		val entry = p1
		return Triple(entry.name, entry.size, entry.isDirectory)
	}
}
