/*
 * Appends 全满 for names ending in max or maxed.
 */
package app.bios

internal object MaxedSuffixFormatter : (String) -> String {
    override fun invoke(stat: String): String = "${stat}全满"
}
