package com.bravitor.bravitor_app

/**
 * Reads the motion sensors the core asks for again on every call. The value is never cached.
 */
object SampleSizeProvider : () -> Int {
	override fun invoke(): Int = PlayerActivity.motionSensors()
}
