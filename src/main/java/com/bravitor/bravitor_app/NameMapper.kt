/*
 * Maps a RAR file header to its stored file name.
 */
package com.bravitor.bravitor_app

import com.github.junrar.rarfile.FileHeader

object NameMapper : Function1<FileHeader, String> {
    override fun invoke(header: FileHeader): String {
        return header.fileName
    }
}
