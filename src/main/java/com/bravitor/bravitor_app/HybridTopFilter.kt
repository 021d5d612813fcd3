package com.bravitor.bravitor_app

import p5.m_2

object HybridTopFilter : (String) -> Boolean {
    /**
     * The exact "hybrid" comparison runs only when m_2.v returns false.
     */
    override fun invoke(it: String): Boolean =
        m_2.v(it, "hybrid top", false, 2, null) || it == "hybrid"
}
