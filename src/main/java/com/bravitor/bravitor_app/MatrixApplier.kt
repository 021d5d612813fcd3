package com.bravitor.bravitor_app

/**
 * Passes the screen boxes on to applyScreenBoxes unchanged.
 */
object MatrixApplier : (FloatArray) -> Unit {
	override fun invoke(boxes: FloatArray) {
		PlayerActivity.applyScreenBoxes(boxes)
	}
}
