package com.bravitor.bravitor_app

import app.bios.TextConverter
import core.NativeCore

/**
 * Starts the running game over from the beginning; save states stay.
 */
class ClearStateAction(private val activity: PlayerActivity) : () -> Unit {
    override fun invoke() {
        NativeCore.reset()
        activity.showNotice(TextConverter.convert("已重新开始"))
    }
}
