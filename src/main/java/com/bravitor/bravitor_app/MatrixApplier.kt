package com.bravitor.bravitor_app

/**
 * Passes the given matrix array on to applyMatrix unchanged.
 */
object MatrixApplier : (FloatArray) -> Unit {
	override fun invoke(p1: FloatArray) {
		PlayerActivity.applyMatrix(p1)
	}
}
