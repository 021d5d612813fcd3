package com.bravitor.bravitor_app

object ApplyArrayAction : (FloatArray) -> Unit {
    override fun invoke(p1: FloatArray) {
        // Forwards the array unchanged to PlayerActivity.applyMotion.
        PlayerActivity.applyMotion(p1)
    }
}
