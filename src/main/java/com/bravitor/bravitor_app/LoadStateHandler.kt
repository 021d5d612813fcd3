package com.bravitor.bravitor_app

import android.util.Log
import app.bios.TextConverter

/* Reports the result of loading the save state in [slot]. */
class LoadStateHandler(private val slot: Int, private val player: PlayerActivity, private val refreshAfter: Boolean) : Function1<Boolean?, Unit> {
    private fun onLoadResult(b: Boolean?) {
        Log.i("BravitorPlayer", "e2e state load slot=$slot ok=$b core=${player.getPlatformCode()}")
        // When the flag is set, the core-mismatch notice replaces every result message, success
        // included, and stays 5000 ms.
        if (player.isOtherCoreState()) {
            player.setOtherCoreState(false)
            player.showNotice(
                TextConverter.convert("这份存档是另一个模拟器内核存的，换回那个内核才能读。要带过来：用那个内核读档后在游戏里存一次档"),
                5000L
            )
            return
        }
        val activity: PlayerActivity
        val str: String
        when (b) {
            // Null means the slot holds no state.
            null -> {
                activity = player
                // Slot 0 is the quick-save slot, so its hint names the bound quick-save key. Other
                // slots are named by their label.
                val sb = if (slot == 0) {
                    str = " 存一个"
                    StringBuilder().append("还没有快速存档：Select + ").append(
                        player.keyName(
                            player.hotkeyKeyCode("quick_save")
                        ).removeSuffix(" 键")
                    )
                } else {
                    str = "是空的"
                    StringBuilder().append(player.slotLabel(slot))
                }
                activity.showNotice(TextConverter.convert(sb.append(str).toString()))
            }
            false -> {
                player.showNotice(TextConverter.convert("读档失败"))
            }
            else -> {
                player.showNotice(
                    TextConverter.convert("已读取" + player.slotLabel(slot))
                )
                // Refresh only after a successful load.
                if (refreshAfter) player.returnToGame()
            }
        }
    }

    override fun invoke(p1: Boolean?) {
        onLoadResult(p1)
    }
}
