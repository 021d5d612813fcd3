/*
 * Zip entry predicate that is true only for directory entries.
 */
package com.bravitor.bravitor_app

import java.util.zip.ZipEntry

object DirectoryEntryMapper : Function1<ZipEntry, Boolean> {
    override fun invoke(entry: ZipEntry): Boolean {
        return entry.isDirectory
    }
}
