package com.bravitor.bravitor_app


/* Matches top/bottom layout names, leaving out the hybrid ones. */
object TopBottomFilter : Function1<String, Boolean> {
    override fun invoke(name: String): Boolean {
        // A name passes only when both first checks hold and the hybrid check fails.
        return name.startsWith("top") && name.contains("bottom") && (!name.contains("hybrid"))
    }
}
