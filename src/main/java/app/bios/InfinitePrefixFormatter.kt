/*
 * Prefixes 无限 for names beginning with infinite, unlimited, or inf.
 */
package app.bios

internal object InfinitePrefixFormatter : (String) -> String {
    override fun invoke(stat: String): String = "无限$stat"
}
