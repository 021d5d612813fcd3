package com.bravitor.bravitor_app

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.view.View
import app.bios.SecondScreenManager

/**
 * A plain screen in the second screen's ground colour, started on the game's display behind an
 * external emulator so nothing else shows there around it. SecondScreenManager.closeBackdrop
 * finishes it once the launcher is on top again.
 */
class GameBackdrop : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        instance = this
        // 0 means no ground colour was ever sent: black then.
        val ground = SecondScreenManager.instance?.groundColor() ?: 0
        setContentView(View(this).apply { setBackgroundColor(if (ground != 0) ground else Color.BLACK) })
    }

    override fun onDestroy() {
        if (instance === this) instance = null
        super.onDestroy()
    }

    companion object {
        var instance: GameBackdrop? = null
            private set
    }
}
