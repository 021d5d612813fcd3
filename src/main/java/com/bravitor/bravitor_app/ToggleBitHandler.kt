package com.bravitor.bravitor_app

/* Flips bit [bit] of the mask and refreshes the menu. */
class ToggleBitHandler(private val activity: PlayerActivity, private val bit: Int) : Function1<Int, Unit> {
    private fun toggleBit(step: Int) {
        // XOR flips only that bit: 0b0101 xor (1 shl 2) = 0b0001.
        activity.setTurboMask(activity.turboMask() xor (1 shl bit))
        activity.refreshMenu()
    }

    override fun invoke(step: Int) {
        toggleBit(step)
    }
}
