/*
 * Flips the swap flag and reapplies settings, then broadcasts the new state and redraws the menu;
 * the index is ignored.
 */
package com.bravitor.bravitor_app

import android.content.Intent

class SwapBroadcastListener(private val activity: PlayerActivity) : (Int) -> Unit {

    override fun invoke(index: Int) {
        activity.setSwapped(!activity.isSwapped)
        // Puts the new value on the activity's own intent, so later reads of the swap extra see
        // it.
        activity.intent.putExtra("swap", activity.isSwapped)
        activity.applySettings()
        // setPackage restricts delivery to this app; the rom extra is copied from the launching
        // intent.
        activity.sendBroadcast(
            Intent("com.bravitor.bravitor_app.PLAYER_SWAP")
                .setPackage(activity.packageName)
                .putExtra("rom", activity.intent.getStringExtra("rom"))
                .putExtra("platformCode", activity.getPlatformCode())
                .putExtra("swap", activity.isSwapped)
        )
        activity.refreshMenu()
    }
}
