package com.bravitor.bravitor_app

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry
import org.apache.commons.compress.archivers.sevenz.SevenZFile

/**
 * Each call asks s0 for an entry through nextEntry and does not cache it.
 */
class ListEntryProvider(private val s0: SevenZFile) : () -> SevenZArchiveEntry? {
	override fun invoke(): SevenZArchiveEntry? = s0.nextEntry
}
