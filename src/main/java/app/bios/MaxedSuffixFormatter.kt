package app.bios

/**
 * This handles a trailing max/maxed, for example "hp maxed" → 血全满.
 */
internal object MaxedSuffixFormatter : (String) -> String {
    override fun invoke(x: String): String = "${x}全满"
}
