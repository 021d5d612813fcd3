package com.bravitor.bravitor_app


/* Matches left/right layout names, leaving out the hybrid ones. */
object LeftRightFilter : Function1<String, Boolean> {
    override fun invoke(p1: String): Boolean {
        // A name passes only when both first checks hold and the hybrid check fails.
        return p1.startsWith("left") && p1.contains("right") && (!p1.contains("hybrid"))
    }
}
