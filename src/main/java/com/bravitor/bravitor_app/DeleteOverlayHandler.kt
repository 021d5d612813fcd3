package com.bravitor.bravitor_app

import app.bios.MaskPackManager
import app.bios.TextConverter

/* An unconfirmed press only marks the pack for deletion; a confirmed press
   deletes its files and resets the overlay. */
class DeleteOverlayHandler(private val confirmed: Boolean, private val activity: PlayerActivity, private val selection: PlayerActivity.PackSelection) : Function0<Unit> {

    private fun runDelete() {
        if (!confirmed) {
            activity.setPendingDeleteId(selection.pack.id)
        } else {
            // The mark is cleared before the files go, so it never names a deleted pack.
            activity.setPendingDeleteId(null)
            // deleteRecursively can stop part-way on failure; the steps after it run regardless.
            selection.pack.dir?.deleteRecursively()
            activity.setPackCache(null)
            // The player falls back to no mask, with default Params.
            activity.applyMask(
                activity.noMaskPack(),
                MaskPackManager.Params(),
            )
            activity.showNotice(
                TextConverter.convert("已删除遮罩") + "「" + selection.pack.name + "」"
            )
        }
        // Runs in both branches so the mark or the removal shows at once.
        activity.refreshMenu()
    }

    override fun invoke() {
        runDelete()
    }
}
