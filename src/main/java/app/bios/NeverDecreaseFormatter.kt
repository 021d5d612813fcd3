/*
 * Appends 不减 for names ending in never decreases or don't decrease.
 */
package app.bios

internal object NeverDecreaseFormatter : (String) -> String {
    override fun invoke(stat: String): String = "${stat}不减"
}
