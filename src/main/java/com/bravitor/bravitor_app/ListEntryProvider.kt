package com.bravitor.bravitor_app

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry
import org.apache.commons.compress.archivers.sevenz.SevenZFile

/**
 * Each call asks archive for an entry through nextEntry and does not cache it.
 */
class ListEntryProvider(private val archive: SevenZFile) : () -> SevenZArchiveEntry? {
	override fun invoke(): SevenZArchiveEntry? = archive.nextEntry
}
