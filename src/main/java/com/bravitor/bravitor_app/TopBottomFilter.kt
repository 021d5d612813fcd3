package com.bravitor.bravitor_app

import p5.m_2

/* Matches top/bottom layout names, leaving out the hybrid ones. */
object TopBottomFilter : Function1<String, Boolean> {
    override fun invoke(p1: String): Boolean {
        // A name passes only when both first checks hold and the hybrid check fails.
        return m_2.v(p1, "top", false, 2, null) && m_2.A(p1, "bottom", false, 2, null) && (!m_2.A(p1, "hybrid", false, 2, null))
    }
}
