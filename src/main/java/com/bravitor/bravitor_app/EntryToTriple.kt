package com.bravitor.bravitor_app

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry

/**
 * Turns an entry into a triple of (name, size, isDirectory).
 */
object EntryToTriple : (SevenZArchiveEntry) -> Triple<String, Long, Boolean> {
	override fun invoke(p1: SevenZArchiveEntry): Triple<String, Long, Boolean> {
		val entry = p1
		return Triple(entry.name, entry.size, entry.isDirectory)
	}
}
