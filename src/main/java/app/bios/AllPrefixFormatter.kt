/*
 * Formats a translated stat as "all …" by prefixing 全部.
 */
package app.bios

internal object AllPrefixFormatter : (String) -> String {
    override fun invoke(stat: String): String = "全部$stat"
}
