package com.bravitor.bravitor_app

/**
 * Reads the sample size again on every call. The value is never cached.
 */
object SampleSizeProvider : () -> Int {
	override fun invoke(): Int = PlayerActivity.motionSensors()
}
