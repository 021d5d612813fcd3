/*
 * Logs the result of loading one slot, then shows one notice: the other-core warning first,
 * otherwise empty, failed or loaded by the nullable result.
 */
package com.bravitor.bravitor_app

import android.util.Log
import app.bios.TextConverter

/* Reports the result of loading the save state in [slot]. */
class LoadStateHandler(private val slot: Int, private val player: PlayerActivity, private val refreshAfter: Boolean) : Function1<Boolean?, Unit> {
    private fun onLoadResult(ok: Boolean?) {
        Log.i("BravitorPlayer", "e2e state load slot=$slot ok=$ok core=${player.getPlatformCode()}")
        // The other-core flag outranks ok and is cleared here, so it is reported once.
        if (player.isOtherCoreState()) {
            player.setOtherCoreState(false)
            player.showNotice(
                TextConverter.convert("这份存档是另一个模拟器内核存的，换回那个内核才能读。要带过来：用那个内核读档后在游戏里存一次档"),
                5000L
            )
            return
        }
        when (ok) {
            null -> {
                // null means the slot is empty; slot 0 is the quick slot, so its notice names the
                // quick_save hotkey with the key suffix removed.
                val text = if (slot == 0) {
                    "还没有快速存档：Select + " + player.keyName(
                        player.hotkeyKeyCode("quick_save")
                    ).removeSuffix(" 键") + " 存一个"
                } else {
                    player.slotLabel(slot) + "是空的"
                }
                player.showNotice(TextConverter.convert(text))
            }
            false -> {
                player.showNotice(TextConverter.convert("读档失败"))
            }
            else -> {
                player.showNotice(
                    TextConverter.convert("已读取" + player.slotLabel(slot))
                )
                // Only a successful load returns to the game, and only when refreshAfter is set.
                if (refreshAfter) player.returnToGame()
            }
        }
    }

    override fun invoke(ok: Boolean?) {
        onLoadResult(ok)
    }
}
