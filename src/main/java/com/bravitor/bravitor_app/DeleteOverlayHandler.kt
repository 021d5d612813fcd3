package com.bravitor.bravitor_app

import app.bios.MaskPackManager
import app.bios.TextConverter

/* An unconfirmed press only marks the pack for deletion; a confirmed press
   deletes its files and resets the overlay. */
class DeleteOverlayHandler(private val confirmed: Boolean, private val activity: PlayerActivity, private val selection: PlayerActivity.PackSelection) : Function0<Unit> {

    private fun runDelete() {
        if (!confirmed) {
            setPendingDeleteId(activity, selection.pack.id)
        } else {
            // The mark is cleared before the files go, so it never names a deleted pack.
            setPendingDeleteId(activity, null)
            // deleteRecursively can stop part-way on failure; the steps after it run regardless.
            selection.pack.dir.deleteRecursively()
            setControlList(activity, null)
            // The touch controller falls back to default MaskParams.
            applyControlOption(
                activity,
                getTouchController(activity),
                MaskPackManager.MaskParams(),
            )
            showNotice(
                activity, TextConverter.convert("已删除遮罩") + "「" + selection.pack.name + "」"
            )
        }
        // Runs in both branches so the mark or the removal shows at once.
        refreshMenu(activity)
    }

    override fun invoke() {
        runDelete()
    }
}
