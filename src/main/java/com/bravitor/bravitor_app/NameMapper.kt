package com.bravitor.bravitor_app

import com.github.junrar.rarfile.FileHeader

/**
 * Stateless object, so one shared instance serves every mapping call.
 */
object NameMapper : Function1<FileHeader, String> {
    override fun invoke(p1: FileHeader): String {
        return p1.fileName
    }
}
