package com.bravitor.bravitor_app

import y5.r0_2
import y5.s0_2

/**
 * Each call asks s0 for an entry through p() and does not cache it.
 */
class ListEntryProvider(private val s0: s0_2) : () -> r0_2 {
	override fun invoke(): r0_2 = s0.p()
}
