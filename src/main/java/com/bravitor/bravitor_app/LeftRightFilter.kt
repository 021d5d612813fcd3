package com.bravitor.bravitor_app

import p5.m_2

/* Matches left/right layout names, leaving out the hybrid ones. */
object LeftRightFilter : Function1<String, Boolean> {
    override fun invoke(p1: String): Boolean {
        // A name passes only when both first checks hold and the hybrid check fails.
        return m_2.v(p1, "left", false, 2, null) && m_2.A(p1, "right", false, 2, null) && (!m_2.A(p1, "hybrid", false, 2, null))
    }
}
