package com.bravitor.bravitor_app


/* Matches top/bottom layout names, leaving out the hybrid ones. */
object TopBottomFilter : Function1<String, Boolean> {
    override fun invoke(p1: String): Boolean {
        // A name passes only when both first checks hold and the hybrid check fails.
        return p1.startsWith("top") && p1.contains("bottom") && (!p1.contains("hybrid"))
    }
}
