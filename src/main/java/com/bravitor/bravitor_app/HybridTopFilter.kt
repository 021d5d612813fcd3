package com.bravitor.bravitor_app


object HybridTopFilter : (String) -> Boolean {
    /**
     * The exact "hybrid" comparison runs only when startsWith returns false.
     */
    override fun invoke(it: String): Boolean =
        it.startsWith("hybrid top") || it == "hybrid"
}
