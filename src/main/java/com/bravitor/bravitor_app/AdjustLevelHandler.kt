package com.bravitor.bravitor_app

/* Steps the dim level of the selected mask through its three values. */
class AdjustLevelHandler(private val activity: PlayerActivity, private val selection: PlayerActivity.PackSelection) : Function1<Int, Unit> {
    private fun onLevelSelected(step: Int) {
        // step is negated before stepping, so this level moves the opposite way to the colour and
        // counter handlers, which pass it unchanged.
        activity.applyMask(
            selection.pack,
            selection.params.copy(
                dim = activity.wrapStep(
                    3, selection.params.dim, -step
                )
            ),
        )
        activity.refreshMenu()
    }

    override fun invoke(step: Int) {
        onLevelSelected(step)
    }
}
