/*
 * Appends 全满 for names beginning with max or maximum.
 */
package app.bios

internal object MaxSuffixFormatter : (String) -> String {
    override fun invoke(stat: String): String = "${stat}全满"
}
