/*
 * Maps a zip entry to its uncompressed size, -1 if unknown.
 */
package com.bravitor.bravitor_app

import java.util.zip.ZipEntry

object EntrySizeMapper : Function1<ZipEntry, Long> {
    override fun invoke(entry: ZipEntry): Long {
        return entry.size
    }
}
