package com.bravitor.bravitor_app

import x5.p_2

/**
 * Stateless object, so one shared instance serves every mapping call.
 */
object NameMapper : Function1<p_2, String> {
    override fun invoke(p1: p_2): String {
        return p1.i()
    }
}
