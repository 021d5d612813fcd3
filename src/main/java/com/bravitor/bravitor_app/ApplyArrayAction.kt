package com.bravitor.bravitor_app

object ApplyArrayAction : (FloatArray) -> Unit {
    override fun invoke(values: FloatArray) {
        // Forwards the array unchanged to PlayerActivity.applyMotion.
        PlayerActivity.applyMotion(values)
    }
}
