package com.bravitor.bravitor_app

import java.util.zip.ZipEntry

object EntryNameMapper : (ZipEntry) -> String {
    override fun invoke(p1: ZipEntry): String {
        // Returns the raw entry name, including any folder path inside the archive.
        val name: String = p1.name
        return name
    }
}
