/*
 * Logs the result of saving one slot, then shows either a failure notice chosen from the last
 * state error or a saved notice.
 */
package com.bravitor.bravitor_app

import android.util.Log
import app.bios.TextConverter

/* Reports the result of saving the state into [slot]. */
class SaveStateHandler(private val slot: Int, private val activity: PlayerActivity, private val refreshAfter: Boolean) : Function1<Boolean, Unit> {
    private fun onSaveResult(ok: Boolean) {
        Log.i("BravitorPlayer", "e2e state save slot=$slot ok=$ok core=${activity.getPlatformCode()}")
        // A case-insensitive match of "game is not running" gives the not-started message; any
        // other error gives the unsupported-core message.
        if (!ok) {
            activity.showNotice(
                TextConverter.convert(
                    if (PlayerActivity.lastStateError().contains(
                            "game is not running",
                            true
                        )
                    ) "游戏还没开始，进游戏后再存档" else "这个内核不支持即时存档"
                )
            )
            return
        }
        activity.showNotice(
            TextConverter.convert(
                if (slot == 0) "已快速存档" else "已存到存档 $slot"
            )
        )
        // Only a successful save returns to the game, and only when refreshAfter is set.
        if (refreshAfter) activity.returnToGame()
    }

    override fun invoke(ok: Boolean) {
        onSaveResult(ok)
    }
}
