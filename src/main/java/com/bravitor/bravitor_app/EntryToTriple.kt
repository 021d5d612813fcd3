/*
 * Maps a 7z archive entry to a Triple of its name, its size and whether it is a directory.
 */
package com.bravitor.bravitor_app

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry

object EntryToTriple : (SevenZArchiveEntry) -> Triple<String, Long, Boolean> {
	override fun invoke(entry: SevenZArchiveEntry): Triple<String, Long, Boolean> {
		return Triple(entry.name, entry.size, entry.isDirectory)
	}
}
