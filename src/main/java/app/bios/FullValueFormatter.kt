/*
 * Appends 全满 for names beginning with 99, 999, 9999, or max.
 */
package app.bios

internal object FullValueFormatter : (String) -> String {
    override fun invoke(stat: String): String = "${stat}全满"
}
