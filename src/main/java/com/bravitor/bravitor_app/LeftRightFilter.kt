package com.bravitor.bravitor_app


/* Matches left/right layout names, leaving out the hybrid ones. */
object LeftRightFilter : Function1<String, Boolean> {
    override fun invoke(name: String): Boolean {
        // A name passes only when both first checks hold and the hybrid check fails.
        return name.startsWith("left") && name.contains("right") && (!name.contains("hybrid"))
    }
}
