/*
 * Maps a zip entry to its stored name, unchanged, path included.
 */
package com.bravitor.bravitor_app

import java.util.zip.ZipEntry

object EntryNameMapper : (ZipEntry) -> String {
    override fun invoke(entry: ZipEntry): String {
        return entry.name
    }
}
